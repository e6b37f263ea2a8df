package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 2130968828;
        public static int fastScrollHorizontalThumbDrawable = 2130968829;
        public static int fastScrollHorizontalTrackDrawable = 2130968830;
        public static int fastScrollVerticalThumbDrawable = 2130968831;
        public static int fastScrollVerticalTrackDrawable = 2130968832;
        public static int layoutManager = 2130968970;
        public static int recyclerViewStyle = 2130969192;
        public static int reverseLayout = 2130969205;
        public static int spanCount = 2130969262;
        public static int stackFromEnd = 2130969274;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165311;
        public static int fastscroll_margin = 2131165312;
        public static int fastscroll_minimum_range = 2131165313;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165321;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165322;
        public static int item_touch_helper_swipe_escape_velocity = 2131165323;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131427681;

        private id() {
        }
    }

    public static final class styleable {
        /**
         * The set of attributes {@link android.R.attr#orientation}, {@link android.R.attr#clipToPadding},
         * {@link android.R.attr#descendantFocusability} as well as RecyclerView specific attributes.
         * Attributes:
         * <ul>
         * <li>{@link androidx.recyclerview.R.attr#fastScrollEnabled}</li>
         * <li>{@link androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable}</li>
         * <li>{@link androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable}</li>
         * <li>{@link androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable}</li>
         * <li>{@link androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable}</li>
         * <li>{@link androidx.recyclerview.R.attr#layoutManager}</li>
         * <li>{@link androidx.recyclerview.R.attr#reverseLayout}</li>
         * <li>{@link androidx.recyclerview.R.attr#spanCount}</li>
         * <li>{@link androidx.recyclerview.R.attr#stackFromEnd}</li>
         * </ul>
         *
         * @see #RecyclerView_android_orientation
         * @see #RecyclerView_android_clipToPadding
         * @see #RecyclerView_android_descendantFocusability
         * @see #RecyclerView_fastScrollEnabled
         * @see #RecyclerView_fastScrollHorizontalThumbDrawable
         * @see #RecyclerView_fastScrollHorizontalTrackDrawable
         * @see #RecyclerView_fastScrollVerticalThumbDrawable
         * @see #RecyclerView_fastScrollVerticalTrackDrawable
         * @see #RecyclerView_layoutManager
         * @see #RecyclerView_reverseLayout
         * @see #RecyclerView_spanCount
         * @see #RecyclerView_stackFromEnd
         */
        public static int[] RecyclerView = {
                16842948, 16842987, 16842993,
                2130968828, 2130968829, 2130968830,
                2130968831, 2130968832, 2130968970,
                2130969205, 2130969262, 2130969274
        };
        /**
         * This symbol is the offset where the {@link android.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:orientation
         */
        public static int RecyclerView_android_orientation = 0;
        /**
         * This symbol is the offset where the {@link android.R.attr#clipToPadding}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:clipToPadding
         */
        public static int RecyclerView_android_clipToPadding = 1;
        /**
         * This symbol is the offset where the {@link android.R.attr#descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:descendantFocusability
         */
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
