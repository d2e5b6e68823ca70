package androidx.recyclerview;

/**
 * Resource ID locators for the androidx-recyclerview library.
 */
public final class R {
    private R() {}

    /** Attribute IDs used by RecyclerView, LinearLayoutManager, and parent classes. */
    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled                 = 2130903481;
        public static int fastScrollHorizontalThumbDrawable = 2130903482;
        public static int fastScrollHorizontalTrackDrawable = 2130903483;
        public static int fastScrollVerticalThumbDrawable   = 2130903484;
        public static int fastScrollVerticalTrackDrawable   = 2130903485;
        public static int layoutManager                     = 2130903629;
        public static int recyclerViewStyle                 = 2130903901;
        public static int reverseLayout                     = 2130903907;
        public static int spanCount                         = 2130903961;
        public static int stackFromEnd                      = 2130903967;
    }

    /** Dimen IDs. */
    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness     = 2131099792;
        public static int fastscroll_margin                = 2131099793;
        public static int fastscroll_minimum_range         = 2131099794;
        public static int item_touch_helper_max_drag_scroll_per_frame    = 2131099802;
        public static int item_touch_helper_swipe_escape_max_velocity    = 2131099803;
        public static int item_touch_helper_swipe_escape_velocity        = 2131099804;
    }

    /** Id resource IDs. */
    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 2131230962;
    }

    /**
     * Styleable arrays. Suffix {@code _xxx} means "index of attribute xxx inside
     * the styleable array".
     */
    public static final class styleable {
        private styleable() {}

        // Indices (NOT resource IDs)
        public static int RecyclerView_android_orientation         = 0;
        public static int RecyclerView_android_clipToPadding       = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled           = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable   = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable   = 7;
        public static int RecyclerView_layoutManager               = 8;
        public static int RecyclerView_reverseLayout               = 9;
        public static int RecyclerView_spanCount                   = 10;
        public static int RecyclerView_stackFromEnd                = 11;

        /** The actual attribute ID array for {@code R.styleable.RecyclerView}. */
        public static int[] RecyclerView = {
                16842948,   // android:orientation
                16842987,   // android:clipToPadding
                16842993,   // android:descendantFocusability
                2130903481, // attr/fastScrollEnabled
                2130903482, // attr/fastScrollHorizontalThumbDrawable
                2130903483, // attr/fastScrollHorizontalTrackDrawable
                2130903484, // attr/fastScrollVerticalThumbDrawable
                2130903485, // attr/fastScrollVerticalTrackDrawable
                2130903629, // attr/layoutManager
                2130903907, // attr/reverseLayout
                2130903961, // attr/spanCount
                2130903967, // attr/stackFromEnd
        };
    }
}
