/*
 * Holds a two-level menu. The reply's data is a list of top entries, each with a link, a name and
 * a list of children. Each child has only a link and a name, so the tree never goes deeper than
 * two levels.
 */
package com.syrerix.bean;

import java.io.Serializable;
import java.util.List;

public class CommonProblemBean implements Serializable {
    private int code;
    private String message;
    private List<ProblemBean> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<ProblemBean> getData() {
        return data;
    }

    public static class ProblemBean implements Serializable {
        private String routerLink;
        private String menuName;
        private List<ChildrenBean> children;

        public String getRouterLink() {
            return routerLink;
        }

        public String getMenuName() {
            return menuName;
        }

        /**
         * Stays null unless filled, so an entry without children may give null here rather than an
         * empty list.
         */
        public List<ChildrenBean> getChildren() {
            return children;
        }

        public static class ChildrenBean implements Serializable {
            private String routerLink;
            private String menuName;

            public String getRouterLink() {
                return routerLink;
            }

            public String getMenuName() {
                return menuName;
            }
        }
    }
}
