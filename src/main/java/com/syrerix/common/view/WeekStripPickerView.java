/*
 * Shows a horizontal date picker: a fixed month badge on the left and a pager of seven-day weeks
 * on the right, with dates carried as yyyymmdd ints such as 20240315. WeekPagerView owns the
 * selected date, an anchor week start and the settled page, and maps each adapter position to a
 * week by its offset from BASE_POSITION. Taps and settled scrolls go through the inner listener
 * set in init, which updates the month label and then forwards to the external listener.
 * WeekRuleCalculator does all parsing and day arithmetic through Calendar. Most pager state
 * changes run in runnables posted to the RecyclerView, so they take effect after already queued
 * work.
 */
package com.syrerix.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.syrerix.common.listener.NaxDataSelectedListener;
import com.syrerix.v720.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Week strip picker with month label + 7-day pager.
 */
public class WeekStripPickerView extends LinearLayout {

    /**
     * The same style object is handed to the pager, which reads its fields again on every bind,
     * while the month label copies values only when applyStyle runs.
     */
    private WeekStripStyle style = new WeekStripStyle();
    /**
     * Start of the last week reported to the label logic, or -1 before any.
     * resolveDisplayMonthDate compares a new week start against it to tell the scroll direction,
     * so it must be updated only after that call.
     */
    private int lastWeekStartDate = -1;

    private MonthFixedLabelView monthFixedLabelView;
    private WeekPagerView weekPagerView;
    /**
     * May be null; every forward checks it first.
     */
    private NaxDataSelectedListener externalDateSelectedListener;

    public WeekStripPickerView(Context context) {
        super(context);
        init();
    }

    public WeekStripPickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeekStripPickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Converts dp to pixels and truncates, e.g. 40 dp at density 2.0 gives 80 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * Both children must exist before applyStyle, because it resizes the label and restyles the
     * pager. The pager uses width 0 with weight 1, so it takes whatever width the month label
     * leaves.
     */
    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        monthFixedLabelView = new MonthFixedLabelView(getContext());
        LayoutParams monthParams = new LayoutParams(dp(style.monthMinWidthDp), LayoutParams.WRAP_CONTENT);
        monthFixedLabelView.setLayoutParams(monthParams);
        // A month tap reports the selected date, not the date whose month the label currently
        // shows.
        monthFixedLabelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (externalDateSelectedListener != null) {
                    externalDateSelectedListener.onMonthClick(
                            weekPagerView.getSelectedYyyymmdd()
                    );
                }
            }
        });
        addView(monthFixedLabelView);

        weekPagerView = new WeekPagerView(getContext());
        LayoutParams pagerParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        weekPagerView.setLayoutParams(pagerParams);
        addView(weekPagerView);

        applyStyle(style);

        // The label is refreshed before the external listener runs, so the label is already
        // current when outside code reacts.
        weekPagerView.setOnDateSelectedListener(new NaxDataSelectedListener() {
            @Override
            public void onDateSelected(int yyyymmdd) {
                monthFixedLabelView.updateByDate(yyyymmdd);
                if (externalDateSelectedListener != null) {
                    externalDateSelectedListener.onDateSelected(yyyymmdd);
                }
            }

            @Override
            public void onWeekChanged(int startYyyymmdd, int endYyyymmdd) {
                int displayDate = resolveDisplayMonthDate(startYyyymmdd, endYyyymmdd);
                monthFixedLabelView.updateByDate(displayDate);
                // Set after resolveDisplayMonthDate so the comparison uses the previous week's
                // start.
                lastWeekStartDate = startYyyymmdd;
                if (externalDateSelectedListener != null) {
                    externalDateSelectedListener.onWeekChanged(startYyyymmdd, endYyyymmdd);
                }
            }
        });
    }

    /**
     * Picks the date whose month the label shows. A week inside one month gives its start. A week
     * crossing months gives the selected date if it lies inside the week. Otherwise it goes by
     * direction: after week 20240121, moving forward to 20240128..20240203 returns 20240203
     * (February), and moving back to it from 20240204 returns 20240128 (January). No baseline or
     * an equal start falls back to the end date.
     */
    private int resolveDisplayMonthDate(int startYyyymmdd, int endYyyymmdd) {
        int startYear = WeekRuleCalculator.year(startYyyymmdd);
        int endYear = WeekRuleCalculator.year(endYyyymmdd);
        int startMonth = WeekRuleCalculator.month(startYyyymmdd);
        int endMonth = WeekRuleCalculator.month(endYyyymmdd);
        boolean crossMonth = startYear != endYear || startMonth != endMonth;
        if (!crossMonth) {
            return startYyyymmdd;
        }

        int selectedDate = weekPagerView.getSelectedYyyymmdd();
        // Plain int comparison works because yyyymmdd values sort in calendar order.
        boolean selectedInCrossWeek = selectedDate >= startYyyymmdd && selectedDate <= endYyyymmdd;
        if (selectedInCrossWeek) {
            return selectedDate;
        }

        if (lastWeekStartDate == -1) {
            return endYyyymmdd;
        }
        if (startYyyymmdd > lastWeekStartDate) {
            return endYyyymmdd;
        }
        if (startYyyymmdd < lastWeekStartDate) {
            return startYyyymmdd;
        }
        return endYyyymmdd;
    }

    /**
     * Apply style to the full picker.
     */
    public void applyStyle(@NonNull WeekStripStyle weekStripStyle) {
        // Stores the reference rather than a copy, so the pager later binds with whatever the
        // caller's object holds.
        this.style = weekStripStyle;

        monthFixedLabelView.applyStyle(style);
        // Width is reset here as well as in init so a new monthMinWidthDp resizes the label. The
        // cast holds because the label is a direct child of this LinearLayout.
        LayoutParams monthParams = (LayoutParams) monthFixedLabelView.getLayoutParams();
        monthParams.width = dp(style.monthMinWidthDp);
        monthFixedLabelView.setLayoutParams(monthParams);

        weekPagerView.setStyle(style);
    }

    public int getSelectedDate() {
        return weekPagerView.getSelectedYyyymmdd();
    }

    /**
     * Get week pager child view.
     */
    public View getWeekPagerView() {
        return weekPagerView;
    }

    public void setInitialDate(@Nullable String yyyymmdd) {
        // Null, blank or unparseable input becomes today's date.
        int day = WeekRuleCalculator.parseDate(yyyymmdd);
        weekPagerView.setInitialDate(day);
        // Primes the direction baseline with the week that will be shown. When the pager's posted
        // week callback arrives with this same start, resolveDisplayMonthDate returns the selected
        // date inside that week.
        lastWeekStartDate = WeekRuleCalculator.toWeekStartSunday(day);
        // The label updates at once, while the pager applies the date only when its posted
        // runnable runs.
        monthFixedLabelView.updateByDate(day);
    }

    public void setOnDateSelectedListener(NaxDataSelectedListener onDateSelectedListener) {
        this.externalDateSelectedListener = onDateSelectedListener;
    }

    /**
     * Set underline dates by yyyymmdd list, or null / empty to reset.
     */
    public void setUnderlineDates(@Nullable List<String> yyyymmdds) {
        // Clearing the set also lifts the tap restriction in canSelectDate, since an empty set
        // allows every date.
        if (yyyymmdds == null || yyyymmdds.isEmpty()) {
            weekPagerView.setUnderlineDates(null);
            return;
        }
        List<Integer> dates = new ArrayList<Integer>(yyyymmdds.size());
        // Entries that fail to parse are dropped. If all fail, an empty list reaches the pager and
        // acts like a reset.
        for (String value : yyyymmdds) {
            Integer day = WeekRuleCalculator.tryParseDate(value);
            if (day != null) {
                dates.add(day);
            }
        }
        weekPagerView.setUnderlineDates(dates);
    }

    /**
     * The provider adds underline marks only; canSelectDate never consults it.
     */
    public void setUnderlineProvider(UnderlineProvider provider) {
        weekPagerView.setUnderlineProvider(provider);
    }

    /**
     * Colors are ARGB ints. Sizes stay in dp or sp and are converted to pixels when applied.
     */
    public static class WeekStripStyle {
        public int selectedBackgroundColor = 0xFF3B82F6;
        public int selectedDateTextColor = 0xFFFFFFFF;
        public int normalDateTextColor = 0xFF111827;
        public int weekDayTextColor = 0xFF6B7280;
        public int underlineColor = 0xFF3B82F6;
        public int monthTextColor = 0xFF4B5563;
        public float selectedCornerDp = 18f;
        public float underlineHeightDp = 3f;
        public float weekDayTextSizeSp = 11f;
        public float dateTextSizeSp = 15f;
        public float monthTextSizeSp = 16f;
        /**
         * Used both as the label's layout width and as its minimum width.
         */
        public int monthMinWidthDp = 40;
        public int dateVerticalPaddingDp = 8;
        public int weekItemHorizontalPaddingDp = 2;
    }

    /**
     * Called for each of the seven days on every page bind, so it runs often while scrolling.
     */
    public interface UnderlineProvider {
        boolean hasUnderline(int yyyymmdd);
    }

    private static final class WeekRuleCalculator {

        /**
         * year, month and day are plain arithmetic splits with no validation, e.g. 20240315 gives
         * 2024, 3 and 15.
         */
        public static int year(int yyyymmdd) {
            return yyyymmdd / 10000;
        }

        public static int month(int yyyymmdd) {
            return (yyyymmdd / 100) % 100;
        }

        public static int day(int yyyymmdd) {
            return yyyymmdd % 100;
        }

        /**
         * Any invalid int maps to today, so callers always get a usable date.
         */
        public static int parseDate(int yyyymmdd) {
            return !isValid(yyyymmdd) ? todayYyyymmdd() : yyyymmdd;
        }

        public static int parseDate(@Nullable String yyyymmdd) {
            Integer value = tryParseDate(yyyymmdd);
            return value != null ? value : todayYyyymmdd();
        }

        /**
         * Keeps only digits and takes the first eight. "2024-03-15" and "2024-03-15 10:30" both
         * give 20240315, while "2024-3-5" leaves six digits and returns null. Values failing
         * isValid also return null.
         */
        @Nullable
        public static Integer tryParseDate(@Nullable String yyyymmdd) {
            if (yyyymmdd == null || yyyymmdd.trim().isEmpty()) {
                return null;
            }
            String digits = toDigits(yyyymmdd);
            if (digits.length() < 8) {
                return null;
            }
            String picked = digits.length() > 8 ? digits.substring(0, 8) : digits;
            try {
                int value = Integer.parseInt(picked);
                if (!isValid(value)) {
                    return null;
                }
                return value;
            } catch (Exception e) {
                return null;
            }
        }

        public static int todayYyyymmdd() {
            // Uses the device's default time zone and locale calendar.
            Calendar calendar = Calendar.getInstance();
            return fromCalendar(calendar);
        }

        /**
         * Calendar carries overflow across months and years, e.g. 20240130 plus 3 gives 20240202.
         * Invalid input first becomes today inside toCalendar.
         */
        public static int addDays(int yyyymmdd, int delta) {
            Calendar calendar = toCalendar(yyyymmdd);
            calendar.add(Calendar.DAY_OF_MONTH, delta);
            return fromCalendar(calendar);
        }

        /**
         * DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so the distance back to Sunday is the
         * value minus SUNDAY. For example, 20240315 is a Friday (6) and moves back 5 days to
         * 20240310. The result does not depend on the locale's first day of week.
         */
        public static int toWeekStartSunday(int yyyymmdd) {
            Calendar calendar = toCalendar(yyyymmdd);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int fromSunday = dayOfWeek - Calendar.SUNDAY;
            calendar.add(Calendar.DAY_OF_MONTH, -fromSunday);
            return fromCalendar(calendar);
        }

        /**
         * Fixed English abbreviations; Saturday is the fall-through case.
         */
        public static String weekLabel(int yyyymmdd) {
            Calendar calendar = toCalendar(yyyymmdd);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.SUNDAY) {
                return "SUN";
            } else if (dayOfWeek == Calendar.MONDAY) {
                return "MON";
            } else if (dayOfWeek == Calendar.TUESDAY) {
                return "TUE";
            } else if (dayOfWeek == Calendar.WEDNESDAY) {
                return "WED";
            } else if (dayOfWeek == Calendar.THURSDAY) {
                return "THU";
            } else if (dayOfWeek == Calendar.FRIDAY) {
                return "FRI";
            }
            return "SAT";
        }

        /**
         * The range check alone would accept dates such as 20230229. The non-lenient Calendar
         * throws on getTimeInMillis for a day that does not exist, which turns those into false.
         */
        private static boolean isValid(int yyyymmdd) {
            int year = year(yyyymmdd);
            int month = month(yyyymmdd);
            int day = day(yyyymmdd);
            if (year < 1900 || month < 1 || month > 12 || day < 1 || day > 31) {
                return false;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setLenient(false);
            try {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.getTimeInMillis();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Revalidates through parseDate, so an invalid int quietly becomes today. Time fields are
         * zeroed so every date sits at midnight.
         */
        private static Calendar toCalendar(int yyyymmdd) {
            int value = parseDate(yyyymmdd);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year(value));
            calendar.set(Calendar.MONTH, month(value) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day(value));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }

        /**
         * Calendar.MONTH is zero-based, hence the +1.
         */
        private static int fromCalendar(Calendar calendar) {
            return calendar.get(Calendar.YEAR) * 10000
                    + (calendar.get(Calendar.MONTH) + 1) * 100
                    + calendar.get(Calendar.DAY_OF_MONTH);
        }

        /**
         * Keeps only ASCII digits, so separators and letters are dropped rather than rejected.
         */
        private static String toDigits(String value) {
            StringBuilder builder = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    builder.append(ch);
                }
            }
            return builder.toString();
        }
    }

    /**
     * A horizontal RecyclerView with a PagerSnapHelper, where each item is one full week. The item
     * count is centered on BASE_POSITION, which allows 10000 weeks of scrolling either way from
     * the anchor. Position p shows the week starting (p - BASE_POSITION) * 7 days after
     * anchorWeekStart.
     */
    private static class WeekPagerView extends FrameLayout {
        private static final int BASE_POSITION = 10000;
        /**
         * BASE_POSITION pages on each side plus the center page.
         */
        private static final int ITEM_COUNT = 20001;

        private RecyclerView recyclerView;
        private WeekPagerAdapter adapter;
        private LinearLayoutManager layoutManager;
        private PagerSnapHelper snapHelper;
        /**
         * Serves both as underline marks and, when non-empty, as the whitelist of tappable dates.
         * It is replaced only inside a posted runnable.
         */
        private final Set<Integer> underlineDates = new HashSet<>();

        private UnderlineProvider underlineProvider;
        private NaxDataSelectedListener onDateSelectedListener;

        private WeekStripStyle style = new WeekStripStyle();
        /**
         * Defaults to the Sunday of the current week, so BASE_POSITION shows this week until
         * setInitialDate re-anchors it.
         */
        private int anchorWeekStart = WeekRuleCalculator.toWeekStartSunday(WeekRuleCalculator.todayYyyymmdd());
        private int selectedDate = WeekRuleCalculator.todayYyyymmdd();
        /**
         * The page that last settled. Taps report its week.
         */
        private int currentPosition = BASE_POSITION;

        public WeekPagerView(@NonNull Context context) {
            super(context);
            init();
        }

        public WeekPagerView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public WeekPagerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            recyclerView = new RecyclerView(getContext());
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
            adapter = new WeekPagerAdapter();
            recyclerView.setAdapter(adapter);
            snapHelper = new PagerSnapHelper();
            // Settling on one page at a time lets onPagerIdle read a single snap view.
            snapHelper.attachToRecyclerView(recyclerView);
            addView(recyclerView, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            ));

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Fires once when a drag or fling fully settles, not for each scrolled pixel.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        onPagerIdle();
                    }
                }
            });

            // Posted so that it runs after the view is set up. It lands on the center page and
            // emits the first date and week callbacks, which reach the listener the parent sets
            // right after creating this view.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(BASE_POSITION);
                    notifyDateSelected();
                    notifyWeekChanged(BASE_POSITION);
                }
            });
        }

        public int getSelectedYyyymmdd() {
            return selectedDate;
        }

        public void setInitialDate(int yyyymmdd) {
            // Parsed before posting, so an invalid value has already become today when the
            // runnable runs.
            final int selected = WeekRuleCalculator.parseDate(yyyymmdd);
            // Posted to the same view after init's runnable, so its callbacks come later and
            // replace the default today values.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    anchorWeekStart = WeekRuleCalculator.toWeekStartSunday(selected);
                    selectedDate = selected;
                    // Re-centering on BASE_POSITION with a new anchor restarts the
                    // position-to-week mapping from the selected week.
                    currentPosition = BASE_POSITION;
                    // Every position now maps to a different week, so all bound pages must rebind.
                    notifyDataSetChangedSafely();
                    recyclerView.scrollToPosition(BASE_POSITION);
                    notifyDateSelected();
                    notifyWeekChanged(BASE_POSITION);
                }
            });
        }

        public void setOnDateSelectedListener(NaxDataSelectedListener onDateSelectedListener) {
            this.onDateSelectedListener = onDateSelectedListener;
        }

        public void setStyle(WeekStripStyle style) {
            // A null style is ignored and the previous one stays.
            if (style == null) {
                return;
            }
            this.style = style;
            notifyDataSetChangedSafely();
        }

        public void setUnderlineDates(@Nullable Collection<Integer> dates) {
            // The caller's collection is copied right away, so later changes to it have no effect.
            // The copy is swapped in on the posted runnable.
            final Set<Integer> nextUnderlineDates = new HashSet<>();
            if (dates != null) {
                nextUnderlineDates.addAll(dates);
            }
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    underlineDates.clear();
                    underlineDates.addAll(nextUnderlineDates);
                    notifyDataSetChangedSafely();
                }
            });
        }

        public void setUnderlineProvider(UnderlineProvider underlineProvider) {
            this.underlineProvider = underlineProvider;
            notifyDataSetChangedSafely();
        }

        /**
         * Posts the notification and reposts it while the RecyclerView is computing layout,
         * because RecyclerView rejects adapter notifications during layout.
         */
        private void notifyDataSetChangedSafely() {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView.isComputingLayout()) {
                        recyclerView.post(this);
                        return;
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        private void notifyDateSelected() {
            if (onDateSelectedListener != null) {
                onDateSelectedListener.onDateSelected(selectedDate);
            }
        }

        private void notifyWeekChanged(int position) {
            if (onDateSelectedListener != null) {
                int start = weekStartByPosition(position);
                // Adding 6 days gives the Saturday that closes the Sunday-started week.
                int end = WeekRuleCalculator.addDays(start, 6);
                onDateSelectedListener.onWeekChanged(start, end);
            }
        }

        /**
         * Reads the page the snap helper settled on and rebinds all pages only if it differs from
         * the last one. The week callback fires on every idle, so a drag that springs back reports
         * the same week again; resolveDisplayMonthDate handles that through its equal-start case.
         */
        private void onPagerIdle() {
            View snap = snapHelper.findSnapView(layoutManager);
            if (snap == null) {
                return;
            }
            int newPosition = layoutManager.getPosition(snap);
            if (newPosition == RecyclerView.NO_POSITION) {
                return;
            }
            if (newPosition != currentPosition) {
                currentPosition = newPosition;
                notifyDataSetChangedSafely();
            }
            notifyWeekChanged(newPosition);
        }

        private int weekStartByPosition(int position) {
            // Position 10002 gives +14 days, i.e. two weeks after the anchor.
            long offset = (long) (position - BASE_POSITION) * 7L;
            return WeekRuleCalculator.addDays(anchorWeekStart, (int) offset);
        }

        /**
         * Either the provider or the date set is enough to underline a day.
         */
        private boolean hasUnderline(int yyyymmdd) {
            if (underlineProvider != null && underlineProvider.hasUnderline(yyyymmdd)) {
                return true;
            }
            return underlineDates.contains(yyyymmdd);
        }

        /**
         * An empty set allows any date. Otherwise only dates in the set can be tapped, and dates
         * marked only by the provider are not.
         */
        private boolean canSelectDate(int yyyymmdd) {
            if (underlineDates.isEmpty()) {
                return true;
            }
            return underlineDates.contains(yyyymmdd);
        }

        private static class WeekPageViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the seven day cells so bind reaches them by index without view lookups.
             */
            private WeekDayItemView[] itemViews;

            public WeekPageViewHolder(@NonNull View itemView, WeekDayItemView[] views) {
                super(itemView);
                this.itemViews = views;
            }
        }

        private class WeekPagerAdapter extends RecyclerView.Adapter<WeekPageViewHolder> {
            @NonNull
            @Override
            public WeekPageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The row is built in code with MATCH_PARENT width, so each page fills the
                // RecyclerView. Seven equal-weight cells then share that width.
                LinearLayout rowLayout = new LinearLayout(parent.getContext());
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setLayoutParams(new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                ));
                WeekDayItemView[] dayViews = new WeekDayItemView[7];
                for (int i = 0; i < 7; i++) {
                    WeekDayItemView view = new WeekDayItemView(parent.getContext());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0,
                            LayoutParams.WRAP_CONTENT,
                            1f
                    );
                    view.setLayoutParams(params);
                    rowLayout.addView(view);
                    dayViews[i] = view;
                }
                return new WeekPageViewHolder(rowLayout, dayViews);
            }

            @Override
            public void onBindViewHolder(@NonNull WeekPageViewHolder holder, int position) {
                // Cell i shows weekStart plus i days, Sunday through Saturday.
                int weekStart = weekStartByPosition(position);
                for (int i = 0; i < 7; i++) {
                    int date = WeekRuleCalculator.addDays(weekStart, i);
                    WeekDateModel model = new WeekDateModel(
                            WeekRuleCalculator.weekLabel(date),
                            WeekRuleCalculator.day(date),
                            date == selectedDate,
                            hasUnderline(date)
                    );
                    holder.itemViews[i].bind(model, style);
                    // A new listener is set on each bind so it captures this bind's date, which
                    // replaces any listener left on a recycled cell.
                    holder.itemViews[i].setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps on dates outside a non-empty underline set are ignored.
                            if (!canSelectDate(date)) {
                                return;
                            }
                            // Selection changes first, then the rebind moves the highlight, and
                            // only then are listeners told. The week reported is the last settled
                            // page.
                            selectedDate = date;
                            notifyDataSetChangedSafely();
                            notifyDateSelected();
                            notifyWeekChanged(currentPosition);
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                // Constant count; the week shown depends only on the position and the anchor.
                return ITEM_COUNT;
            }
        }
    }

    /**
     * A text view that paints its own badge behind the month text: a rectangle half the view's
     * width with slightly rounded top corners, square bottom corners and a downward triangle
     * pointer under it.
     */
    private static class MonthFixedLabelView extends AppCompatTextView {
        /**
         * Share of the view width the badge takes.
         */
        private static final float TOP_BADGE_WIDTH_RATIO = 0.50f;
        /**
         * Scales the style corner radius down for the badge's top corners.
         */
        private static final float TOP_CORNER_FLAT_FACTOR = 0.25f;

        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path trianglePath = new Path();
        private final Path badgeBodyPath = new Path();
        private final RectF badgeRect = new RectF();
        private float badgeCornerRadiusPx;
        private float triangleHalfWidthPx;
        private float triangleHeightPx;

        public MonthFixedLabelView(Context context) {
            super(context);
            init();
        }

        public MonthFixedLabelView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public MonthFixedLabelView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private int dp(float value) {
            return (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    value,
                    getResources().getDisplayMetrics()
            );
        }

        /**
         * Puts the month number first and then each whitespace-separated word of the label on its
         * own line. For month 3 and a label "a  b" the result is "3\na\nb". An empty or blank
         * label yields just "3".
         */
        private String formatMonthText(int month, String monthLabel) {
            StringBuilder builder = new StringBuilder();
            builder.append(month);
            if (TextUtils.isEmpty(monthLabel)) {
                return builder.toString();
            }
            String normalized = monthLabel.trim().replaceAll("\\s+", " ");
            if (TextUtils.isEmpty(normalized)) {
                return builder.toString();
            }
            String[] words = normalized.split(" ");
            for (String word : words) {
                if (TextUtils.isEmpty(word)) {
                    continue;
                }
                builder.append('\n').append(word);
            }
            return builder.toString();
        }

        /**
         * Multi-line and unellipsized so the month number and label words can stack. The larger
         * bottom padding keeps text clear of the pointer until applyStyle recomputes it.
         */
        private void init() {
            setGravity(Gravity.CENTER);
            setSingleLine(false);
            setMaxLines(3);
            setEllipsize(null);
            setIncludeFontPadding(false);
            setPadding(dp(8f), dp(8f), dp(8f), dp(20f));

            badgePaint.setColor(0xFF3B82F6);
            badgeCornerRadiusPx = dp(18f);
            triangleHalfWidthPx = dp(8f);
            triangleHeightPx = dp(8f);
        }

        public void applyStyle(WeekStripStyle style) {
            // The text uses the selected-date color because it sits on a badge filled with the
            // selected background color.
            setTextColor(style.selectedDateTextColor);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, style.monthTextSizeSp);
            badgePaint.setColor(style.selectedBackgroundColor);
            badgeCornerRadiusPx = dp(style.selectedCornerDp);
            triangleHalfWidthPx = dp(8f);
            // The pointer is 6 dp tall here, not the 8 dp set in init.
            triangleHeightPx = dp(6f);
            setMinWidth(dp(style.monthMinWidthDp));
            // Bottom padding is 12 dp plus the pointer height, so the text stays above the
            // triangle.
            setPadding(dp(8f), dp(8f), dp(8f), dp(12f) + (int) triangleHeightPx);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float viewWidth = getWidth();
            float viewHeight = getHeight();
            float contentBottom = Math.max(0f, viewHeight - triangleHeightPx);
            float badgeWidth = viewWidth * TOP_BADGE_WIDTH_RATIO;
            float badgeLeft = (viewWidth - badgeWidth) * 0.5f;
            float badgeRight = badgeLeft + badgeWidth;
            // Capped at half the badge width so the corner radii never exceed the rectangle.
            float flatTop = Math.min(badgeCornerRadiusPx * TOP_CORNER_FLAT_FACTOR, badgeWidth * 0.5f);

            badgeRect.set(badgeLeft, 0f, badgeRight, contentBottom);
            badgeBodyPath.reset();
            badgeBodyPath.addRoundRect(
                    badgeRect,
                    new float[]{
                            flatTop, flatTop,
                            flatTop, flatTop,
                            0f, 0f,
                            0f, 0f
                    },
                    Path.Direction.CW
            );
            canvas.drawPath(badgeBodyPath, badgePaint);

            trianglePath.reset();
            trianglePath.moveTo(badgeLeft, contentBottom);
            trianglePath.lineTo(badgeRight, contentBottom);
            // The tip is centered under the badge at the bottom edge of the view.
            trianglePath.lineTo((badgeLeft + badgeRight) * 0.5f, viewHeight);
            trianglePath.close();
            canvas.drawPath(trianglePath, badgePaint);

            super.onDraw(canvas);
        }

        @SuppressLint("SetTextI18n")
        public void updateByDate(int yyyymmdd) {
            String months = getResources().getString(R.string.NAX_text_436);
            setText(formatMonthText(WeekRuleCalculator.month(yyyymmdd), months));
        }
    }

    /**
     * A vertical cell with a padded container holding the weekday and date texts, and an underline
     * bar below the container so the bar sits outside the selection highlight.
     */
    private static class WeekDayItemView extends LinearLayout {
        private static final float SELECTED_CORNER_FLAT_FACTOR = 0.60f;
        private TextView weekDayTextView;
        private TextView dateTextView;
        private View underlineView;
        private LinearLayout contentContainer;
        private GradientDrawable selectedBackground;

        public WeekDayItemView(Context context) {
            super(context);
            init();
        }

        public WeekDayItemView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public WeekDayItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private int dp(float value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        private void init() {
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setClickable(true);
            setFocusable(true);

            contentContainer = new LinearLayout(getContext());
            contentContainer.setOrientation(LinearLayout.VERTICAL);
            contentContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            contentContainer.setLayoutParams(contentParams);
            addView(contentContainer);

            weekDayTextView = new TextView(getContext());
            LinearLayout.LayoutParams weekDayParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            weekDayTextView.setLayoutParams(weekDayParams);
            contentContainer.addView(weekDayTextView);

            dateTextView = new TextView(getContext());
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            dateTextView.setLayoutParams(dateParams);
            dateTextView.setGravity(Gravity.CENTER);
            dateTextView.setSingleLine(true);
            dateTextView.setMaxLines(1);
            // Limits the date text to about two characters' width and ellipsizes anything longer.
            dateTextView.setMaxEms(2);
            dateTextView.setEllipsize(TextUtils.TruncateAt.END);
            contentContainer.addView(dateTextView);

            underlineView = new View(getContext());
            LinearLayout.LayoutParams underlineParams = new LinearLayout.LayoutParams(
                    dp(16f),
                    dp(3f)
            );
            underlineParams.topMargin = dp(2f);
            underlineView.setLayoutParams(underlineParams);
            addView(underlineView);

            // One drawable per cell, recolored on each bind instead of being recreated.
            selectedBackground = new GradientDrawable();
        }

        /**
         * Every visual property is reset on each bind because cells are recycled; otherwise a cell
         * that was once selected would keep its highlight.
         */
        public void bind(WeekDateModel model, WeekStripStyle style) {
            weekDayTextView.setText(model.getWeekDayLabel());
            dateTextView.setText(String.valueOf(model.getDayOfMonth()));

            weekDayTextView.setTextColor(style.weekDayTextColor);
            weekDayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.weekDayTextSizeSp);
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.dateTextSizeSp);

            underlineView.setBackgroundColor(style.underlineColor);
            // The selected day always shows the bar. INVISIBLE rather than GONE keeps every cell
            // the same height, so rows do not jump.
            boolean showUnderline = model.isSelected() || model.hasUnderline();
            underlineView.setVisibility(showUnderline ? VISIBLE : INVISIBLE);
            LinearLayout.LayoutParams underlineParams = (LinearLayout.LayoutParams) underlineView.getLayoutParams();
            // The height comes from the style, while the 3 dp set in init is only a starting
            // value.
            underlineParams.height = dp(style.underlineHeightDp);
            underlineParams.topMargin = dp(2f);
            underlineView.setLayoutParams(underlineParams);

            int verticalPadding = dp(style.dateVerticalPaddingDp);
            setPadding(
                    dp(style.weekItemHorizontalPaddingDp),
                    verticalPadding,
                    dp(style.weekItemHorizontalPaddingDp),
                    verticalPadding
            );

            int contentHorizontalPadding = dp(6f);
            int contentVerticalPadding = dp(6f);
            contentContainer.setPadding(
                    contentHorizontalPadding,
                    contentVerticalPadding,
                    contentHorizontalPadding,
                    contentVerticalPadding
            );
            dateTextView.setBackground(null);
            dateTextView.setPadding(0, 0, 0, 0);

            if (model.isSelected()) {
                selectedBackground.setColor(style.selectedBackgroundColor);
                // The radius is scaled by 0.6, so the default 18 dp becomes 10.8 dp before the
                // pixel truncation in dp.
                selectedBackground.setCornerRadius(dp(style.selectedCornerDp * SELECTED_CORNER_FLAT_FACTOR));
                contentContainer.setBackground(selectedBackground);
                weekDayTextView.setTextColor(style.selectedDateTextColor);
                dateTextView.setTextColor(style.selectedDateTextColor);
            } else {
                contentContainer.setBackground(null);
                weekDayTextView.setTextColor(style.weekDayTextColor);
                dateTextView.setTextColor(style.normalDateTextColor);
            }
        }
    }

    /**
     * Holds one day's display values for a single bind; a new one is built for every cell on every
     * bind.
     */
    private static class WeekDateModel {
        private int dayOfMonth;
        private String weekDayLabel;
        private boolean selected;
        private boolean hasUnderline;

        public WeekDateModel(String weekDayLabel, int dayOfMonth, boolean selected, boolean hasUnderline) {
            this.weekDayLabel = weekDayLabel;
            this.dayOfMonth = dayOfMonth;
            this.selected = selected;
            this.hasUnderline = hasUnderline;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public String getWeekDayLabel() {
            return weekDayLabel;
        }

        public boolean hasUnderline() {
            return hasUnderline;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
