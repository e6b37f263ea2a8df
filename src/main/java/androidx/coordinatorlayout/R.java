package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968758;
        public static int keylines = 2130968964;
        public static int layout_anchor = 2130968971;
        public static int layout_anchorGravity = 2130968972;
        public static int layout_behavior = 2130968973;
        public static int layout_dodgeInsetEdges = 2130969020;
        public static int layout_insetEdge = 2130969030;
        public static int layout_keyline = 2130969031;
        public static int statusBarBackground = 2130969278;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131427436;
        public static int end = 2131427554;
        public static int left = 2131427722;
        public static int none = 2131427759;
        public static int right = 2131427815;
        public static int start = 2131427867;
        public static int top = 2131427913;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131952147;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130968964, 2130969278};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {16842931, 2130968971, 2130968972, 2130968973, 2130969020,
                2130969030, 2130969031};
        /**
         * This symbol is the offset where the {@link android.R.attr#layout_gravity}
         * attribute's value can be found in the {@link #CoordinatorLayout_Layout} array.
         *
         * @attr name android:layout_gravity
         */
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }
}
