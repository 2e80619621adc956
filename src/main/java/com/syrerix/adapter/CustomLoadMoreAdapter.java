/*
 * Draws the trailing "load more" footer for a paged list by switching three child views of one
 * layout to match the LoadState handed in by the TrailingLoadStateAdapter base class.
 * onCreateViewHolder inflates the single footer layout, and onBindViewHolder looks up the three
 * views on each bind and shows at most one of them. Tapping the failure view calls the inherited
 * retry hook so the library can run the load again.
 */
package com.syrerix.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter4.loadState.LoadState;
import com.chad.library.adapter4.loadState.trailing.TrailingLoadStateAdapter;
import com.syrerix.v720.R;

public class CustomLoadMoreAdapter extends TrailingLoadStateAdapter<CustomLoadMoreAdapter.CostomVH> {

    @Override
    public void onBindViewHolder(@NonNull CostomVH costomVH, @NonNull LoadState loadState) {
        //拿到三布局实例
        LinearLayout loadMoreLoadEndView = (LinearLayout) costomVH.itemView.findViewById(R.id.loadMoreLoadEndView);
        LinearLayout loadMoreLoadFailView = (LinearLayout) costomVH.itemView.findViewById(R.id.loadMoreLoadFailView);
        LinearLayout loadMoreLoadingView = (LinearLayout) costomVH.itemView.findViewById(R.id.loadMoreLoadingView);

        //加载更多view的显示状态 是由于loadState的不同而发生的，所以我们需要监听loadState的不同动态修改布局显示状态
        if (loadState == LoadState.None.INSTANCE) {
            // The None state and a NotLoading state that has not reached the end both leave the
            // footer fully hidden.
            loadMoreLoadEndView.setVisibility(View.GONE);
            loadMoreLoadFailView.setVisibility(View.GONE);
            loadMoreLoadingView.setVisibility(View.GONE);
        }
        // Loading and None are single shared instances, so comparing by identity works, while
        // NotLoading and Error carry data and need instanceof.
        if (loadState == LoadState.Loading.INSTANCE) {
            loadMoreLoadEndView.setVisibility(View.GONE);
            loadMoreLoadFailView.setVisibility(View.GONE);
            loadMoreLoadingView.setVisibility(View.VISIBLE);
        }
        if (loadState instanceof LoadState.NotLoading) {
            if (loadState.getEndOfPaginationReached()) { // 显示没有更多数据view
                loadMoreLoadEndView.setVisibility(View.VISIBLE);
                loadMoreLoadFailView.setVisibility(View.GONE);
                loadMoreLoadingView.setVisibility(View.GONE);
            } else {
                // More pages remain, so the footer stays empty until the next load begins.
                loadMoreLoadEndView.setVisibility(View.GONE);
                loadMoreLoadFailView.setVisibility(View.GONE);
                loadMoreLoadingView.setVisibility(View.GONE);
            }
        }
        // The failure view is the only one that can be tapped to retry, and only this state shows
        // it.
        if (loadState instanceof LoadState.Error) {
            loadMoreLoadEndView.setVisibility(View.GONE);
            loadMoreLoadFailView.setVisibility(View.VISIBLE);
            loadMoreLoadingView.setVisibility(View.GONE);
        }
        // The listener is set again on every bind; the inherited invokeFailRetry hands the retry
        // back to the library.
        loadMoreLoadFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokeFailRetry();//执行失败重试
            }
        });
    }

    @NonNull
    @Override
    public CostomVH onCreateViewHolder(@NonNull ViewGroup parent, @NonNull LoadState loadState) {
//加载对应的布局
        View view = View.inflate(parent.getContext(), R.layout.custom_load_more_view, null);
        // The same layout serves every state because visibility is chosen later, in
        // onBindViewHolder.
        return new CostomVH(view);
    }


    /**
     * Holds only itemView, so the three child views are looked up again on each bind.
     */
    public class CostomVH extends RecyclerView.ViewHolder {

        public CostomVH(@NonNull View view) {
            super(view);
        }

    }
}
