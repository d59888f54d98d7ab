/*
 * Groups the string resource ids that the rater passes to getString, setTitle and the dialog
 * button setters. The values must match the ids built for the app's resources, or those calls load
 * the wrong text or fail.
 */
package co.jalvanor.rater;

/**
 * Class used to group all resources required for this library
 */
public final class ResourceIds
{
    public static final class RateStringIds {
        public static final int rate_button = 2131165233;
        public static final int rate_complaint_title = 2131165234;
        public static final int rate_email_chooser = 2131165235;
        public static final int rate_message = 2131165236;
        public static final int rate_no_bad = 2131165237;
        public static final int rate_no_later = 2131165238;
        public static final int rate_title = 2131165239;
    }
}
