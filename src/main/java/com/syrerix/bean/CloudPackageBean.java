/*
 * Holds one page of purchasable packages: a status code and message, plus a DataBean with paging
 * counters and the list of PackageBean entries for that page. Each PackageBean carries product
 * fields, including one name field per language, next to a second group of fields that start with
 * fixed initial values (selection flag, currency symbol, language, discount and free-trial flags,
 * and several price fields). Those initial values hold until a setter replaces them, so a fresh
 * PackageBean reads false, "", 0 or -1 rather than null for them. Nothing here selects a localized
 * name, formats a price or works out one paging counter from another; every getter returns the
 * stored value unchanged.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class CloudPackageBean implements Serializable{

    /**
     * Defaults to 0 when never set, like every int field in this file.
     */
    private int code;
    /**
     * Null until setData runs, so the page and its list cannot be reached without a null check.
     */
    private DataBean data;
    private String message;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The paging counters are independent fields; no code here derives hasNextPage, isLastPage or
     * pages from pageNum, pageSize and total, so they agree only if whoever sets them makes them
     * agree.
     */
    public static class DataBean implements Serializable{

        private int endRow;
        private boolean hasNextPage;
        private boolean hasPreviousPage;
        /**
         * Because the field name already starts with "is", its accessors are isIsFirstPage and
         * setIsFirstPage; bean introspection reports the property as isFirstPage.
         */
        private boolean isFirstPage;
        /**
         * Follows the same naming as isFirstPage: the accessors are isIsLastPage and
         * setIsLastPage.
         */
        private boolean isLastPage;
        private int navigateFirstPage;
        private int navigateLastPage;
        private int navigatePages;
        private int nextPage;
        private int pageNum;
        private int pageSize;
        private int pages;
        private int prePage;
        private int size;
        private int startRow;
        private int total;
        /**
         * Stays null until setList runs; no empty list is created, so iterating it without a check
         * can throw NullPointerException.
         */
        private List<PackageBean> list;
        /**
         * Null until setNavigatepageNums runs; note the lower-case "p" in the accessor names,
         * which must match wherever this property is set by name.
         */
        private List<Integer> navigatepageNums;

        public int getEndRow() {
            return endRow;
        }

        public boolean isHasNextPage() {
            return hasNextPage;
        }

        public boolean isHasPreviousPage() {
            return hasPreviousPage;
        }

        /**
         * Returns the raw field; it is not checked against pageNum.
         */
        public boolean isIsFirstPage() {
            return isFirstPage;
        }

        public boolean isIsLastPage() {
            return isLastPage;
        }

        public int getNavigateFirstPage() {
            return navigateFirstPage;
        }

        public int getNavigateLastPage() {
            return navigateLastPage;
        }

        public int getNavigatePages() {
            return navigatePages;
        }

        public int getNextPage() {
            return nextPage;
        }

        public int getPageNum() {
            return pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public int getPages() {
            return pages;
        }

        public int getPrePage() {
            return prePage;
        }

        public int getSize() {
            return size;
        }

        public int getStartRow() {
            return startRow;
        }

        public int getTotal() {
            return total;
        }

        /**
         * Returns the same list object that was passed to setList, so changes made through it show
         * up in this bean.
         */
        public List<PackageBean> getList() {
            return list;
        }

        public List<Integer> getNavigatepageNums() {
            return navigatepageNums;
        }

        public void setEndRow(int endRow) {
            this.endRow = endRow;
        }

        public void setHasNextPage(boolean hasNextPage) {
            this.hasNextPage = hasNextPage;
        }

        public void setHasPreviousPage(boolean hasPreviousPage) {
            this.hasPreviousPage = hasPreviousPage;
        }

        public void setIsFirstPage(boolean isFirstPage) {
            this.isFirstPage = isFirstPage;
        }

        public void setIsLastPage(boolean isLastPage) {
            this.isLastPage = isLastPage;
        }

        public void setNavigateFirstPage(int navigateFirstPage) {
            this.navigateFirstPage = navigateFirstPage;
        }

        public void setNavigateLastPage(int navigateLastPage) {
            this.navigateLastPage = navigateLastPage;
        }

        public void setNavigatePages(int navigatePages) {
            this.navigatePages = navigatePages;
        }

        public void setNextPage(int nextPage) {
            this.nextPage = nextPage;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPages(int pages) {
            this.pages = pages;
        }

        public void setPrePage(int prePage) {
            this.prePage = prePage;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setStartRow(int startRow) {
            this.startRow = startRow;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public void setList(List<PackageBean> list) {
            this.list = list;
        }

        public void setNavigatepageNums(List<Integer> navigatepageNums) {
            this.navigatepageNums = navigatepageNums;
        }

        /**
         * A plain holder: the fields from app to shelfState have no initial value and read null, 0
         * or false until set, while the fields from isSelect onward start at the values written on
         * their declarations.
         */
        public static class PackageBean implements Serializable{

            private String app;
            private long createTime;
            private String devicesType;
            /**
             * A boxed Double that may be null; assigning getFirstSubPrice() to a double unboxes it
             * and throws NullPointerException when it is null.
             */
            private Double firstSubPrice;
            private String id;
            /**
             * Kept as a String, so any test of it must compare text, not a boolean.
             */
            private String isSub;
            /**
             * origPrice and price are typed Object, so callers must check the runtime type before
             * treating either as a number or as text.
             */
            private Object origPrice;
            private Object price;
            private String productInfo;
            /**
             * productName and the per-language fields below are separate; nothing here falls back
             * to productName when a language field is null.
             */
            private String productName;
            private String productNameDe;
            private String productNameEg;
            private String productNameEn;
            private String productNameEs;
            private String productNameFr;
            private String productNameJp;
            private String productNameKo;
            private String productNamePt;
            private String productNameRu;
            private String productNameTh;
            private String productNameTw;
            private String shelfState;
            /**
             * Starts false; its accessors are isSelect and setSelect, and setSelect writes this
             * field directly.
             */
            private boolean isSelect =false;
            /**
             * Starts as "" rather than null, so string operations on it are safe to call before
             * setMoneySymbol runs.
             */
            private String moneySymbol="";
            private String language="";    //语言
            private boolean isDiscount=false;//是否有折扣
            private boolean hasFreeTrial=false; // 是否适用免费试用规则
            /**
             * Starts at 0, so a price that was never set reads the same as a real price of zero.
             */
            private double googlePrice=0;
            /**
             * Starts at -1 rather than 0, so until setPriceAmountMicros runs the value differs
             * from any real zero amount.
             */
            private long priceAmountMicros=-1;
            /**
             * Starts as "" rather than null until setFormattedPrice replaces it.
             */
            private String formattedPrice="";
            public String getApp() {
                return app;
            }

            public long getCreateTime() {
                return createTime;
            }

            public String getDevicesType() {
                return devicesType;
            }

            /**
             * May return null because the field is a boxed Double.
             */
            public Double getFirstSubPrice() {
                return firstSubPrice;
            }

            public String getId() {
                return id;
            }

            /**
             * Returns the flag as stored text.
             */
            public String getIsSub() {
                return isSub;
            }

            /**
             * Returns whatever object was set; its type is not fixed.
             */
            public Object getOrigPrice() {
                return origPrice;
            }

            public Object getPrice() {
                return price;
            }

            public String getProductInfo() {
                return productInfo;
            }

            public String getShelfState() {
                return shelfState;
            }

            public void setApp(String app) {
                this.app = app;
            }

            public void setCreateTime(long createTime) {
                this.createTime = createTime;
            }

            public void setDevicesType(String devicesType) {
                this.devicesType = devicesType;
            }

            public void setFirstSubPrice(Double firstSubPrice) {
                this.firstSubPrice = firstSubPrice;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setIsSub(String isSub) {
                this.isSub = isSub;
            }

            public void setOrigPrice(Object origPrice) {
                this.origPrice = origPrice;
            }

            public void setPrice(Object price) {
                this.price = price;
            }

            public void setProductInfo(String productInfo) {
                this.productInfo = productInfo;
            }

            public void setShelfState(String shelfState) {
                this.shelfState = shelfState;
            }

            /**
             * Named without a "get" prefix to match the field, so bean tools see a property called
             * select.
             */
            public boolean isSelect() {
                return isSelect;
            }

            /**
             * Writes isSelect without "this." because the parameter is named select and does not
             * shadow the field.
             */
            public void setSelect(boolean select) {
                isSelect = select;
            }
            public String getMoneySymbol() {
                return moneySymbol;
            }

            public void setMoneySymbol(String moneySymbol) {
                this.moneySymbol = moneySymbol;
            }

            public String getLanguage() {
                return language;
            }

            public void setLanguage(String language) {
                this.language = language;
            }

            /**
             * Returns the base name only; picking a localized name from the fields below is left
             * to the caller.
             */
            public String getProductName() {
                return productName;
            }

            public void setProductName(String productName) {
                this.productName = productName;
            }

            public String getProductNameDe() {
                return productNameDe;
            }

            public void setProductNameDe(String productNameDe) {
                this.productNameDe = productNameDe;
            }

            public String getProductNameEg() {
                return productNameEg;
            }

            public void setProductNameEg(String productNameEg) {
                this.productNameEg = productNameEg;
            }

            public String getProductNameEn() {
                return productNameEn;
            }

            public void setProductNameEn(String productNameEn) {
                this.productNameEn = productNameEn;
            }

            public String getProductNameEs() {
                return productNameEs;
            }

            public void setProductNameEs(String productNameEs) {
                this.productNameEs = productNameEs;
            }

            public String getProductNameFr() {
                return productNameFr;
            }

            public void setProductNameFr(String productNameFr) {
                this.productNameFr = productNameFr;
            }

            public String getProductNameJp() {
                return productNameJp;
            }

            public void setProductNameJp(String productNameJp) {
                this.productNameJp = productNameJp;
            }

            public String getProductNameKo() {
                return productNameKo;
            }

            public void setProductNameKo(String productNameKo) {
                this.productNameKo = productNameKo;
            }

            public String getProductNamePt() {
                return productNamePt;
            }

            public void setProductNamePt(String productNamePt) {
                this.productNamePt = productNamePt;
            }

            public String getProductNameRu() {
                return productNameRu;
            }

            public void setProductNameRu(String productNameRu) {
                this.productNameRu = productNameRu;
            }

            public String getProductNameTh() {
                return productNameTh;
            }

            public void setProductNameTh(String productNameTh) {
                this.productNameTh = productNameTh;
            }

            public String getProductNameTw() {
                return productNameTw;
            }

            public void setProductNameTw(String productNameTw) {
                this.productNameTw = productNameTw;
            }

            /**
             * Bean tools see this as a property called discount, matching setDiscount.
             */
            public boolean isDiscount() {
                return isDiscount;
            }

            public void setDiscount(boolean discount) {
                isDiscount = discount;
            }

            /**
             * Has neither a "get" nor an "is" prefix, so bean introspection does not report it as
             * a readable property, even though setHasFreeTrial exists.
             */
            public boolean hasFreeTrial() {
                return hasFreeTrial;
            }

            public void setHasFreeTrial(boolean hasFreeTrial) {
                this.hasFreeTrial = hasFreeTrial;
            }

            public double getGooglePrice() {
                return googlePrice;
            }

            public void setGooglePrice(double googlePrice) {
                this.googlePrice = googlePrice;
            }

            /**
             * Reads -1 until set, per the field's initial value.
             */
            public long getPriceAmountMicros() {
                return priceAmountMicros;
            }

            public void setPriceAmountMicros(long priceAmountMicros) {
                this.priceAmountMicros = priceAmountMicros;
            }

            public String getFormattedPrice() {
                return formattedPrice;
            }

            public void setFormattedPrice(String formattedPrice) {
                this.formattedPrice = formattedPrice;
            }
        }
    }
}
