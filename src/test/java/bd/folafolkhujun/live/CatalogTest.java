/*
 * Drives MainActivity under Robolectric with only the bundled catalog, whose fourteen entries are
 * shown ten to a page. The tests check ordering, paging, search and normalization, chip and
 * category filters, detail pages, saving, the language and theme toggles, the settings menu, back
 * navigation across recreation, and start-up destinations. launch, search and chooseCategory are
 * shared with LiveCatalogTest. Views are found by their visible text through Screens, so each
 * expected string must match the screen exactly.
 */
package bd.folafolkhujun.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import bd.folafolkhujun.live.stubs.StartApp;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The catalog screen on the bundled catalog, with no live connection. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Titles exactly as the bundled catalog shows them. They are used both to find rows and to
     * compare their positions in the on-screen text list.
     */
    private static final String SSC = "এসএসসি পরীক্ষার ফলাফল ২০২৬";
    private static final String HSC = "এইচএসসি পরীক্ষার ফলাফল ২০২৬";
    private static final String BCS_WRITTEN = "৪৬তম বিসিএস লিখিত পরীক্ষার ফলাফল";
    private static final String MEDICAL = "মেডিকেল ভর্তি পরীক্ষার ফলাফল";

    /**
     * Creates and resumes the activity, then calls StartApp.waitFor with a condition that is
     * already true before returning the activity.
     */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitFor(() -> true);
        return activity;
    }

    /**
     * The search box is located by its hint text.
     */
    static void search(MainActivity activity, String query) {
        ((EditText) Screens.find(activity, "পরীক্ষার নাম লিখুন")).setText(query);
    }

    /**
     * Opens the category chooser and taps the item at the given position in the latest dialog. The
     * positions depend on the dialog's item order, where 6 to 11 are the job types checked in
     * englishShowsEveryJobTypeInEnglish.
     */
    static void chooseCategory(MainActivity activity, int index) throws InterruptedException {
        Screens.click(activity, "ক্যাটাগরি");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        StartApp.waitFor(() -> true);
    }

    @Test
    public void startsOnTheBundledCatalogNewestFirstTenToAPage() throws Exception {
        MainActivity activity = launch();
        List<String> texts = StartApp.texts(activity);
        assertTrue(texts.contains("অফলাইন তালিকা"));
        // Fourteen bundled entries at ten per page give the page counter "১ / ২" (1 of 2), so
        // MEDICAL, among the last four, is not on the first page.
        assertTrue(texts.contains("১৪ ফলাফল ও পোর্টাল"));
        assertTrue(texts.indexOf(SSC) < texts.indexOf(BCS_WRITTEN));
        assertTrue(texts.contains("১ / ২"));
        assertFalse(texts.contains(MEDICAL));
        // The previous-page button is disabled on page one.
        assertFalse(Screens.find(activity, "আগের পৃষ্ঠা").isEnabled());
        Screens.click(activity, "পরের পৃষ্ঠা");
        texts = StartApp.texts(activity);
        assertTrue(texts.contains("২ / ২"));
        assertFalse(texts.contains(SSC));
        // A release with no publication date sinks to the end.
        assertTrue(texts.indexOf(MEDICAL) < texts.indexOf(HSC));
        Screens.click(activity, "আগের পৃষ্ঠা");
        assertTrue(Screens.shows(activity, SSC));
    }

    @Test
    public void searchNeedsEveryTermInBanglaOrEnglish() throws Exception {
        MainActivity activity = launch();
        // "বিসিএস ৪৬" matches three entries, but "ssc 46" matches none. Every term must be present
        // in an entry, not just one of them.
        search(activity, "বিসিএস ৪৬");
        assertTrue(Screens.shows(activity, "৩ ফলাফল ও পোর্টাল"));
        assertTrue(Screens.shows(activity, "সব ফলাফল · অনুসন্ধান"));
        // Matching ignores Latin letter case.
        search(activity, "bcs WRITTEN");
        assertTrue(Screens.shows(activity, "১ ফলাফল ও পোর্টাল"));
        assertTrue(Screens.shows(activity, BCS_WRITTEN));
        search(activity, "ssc 46");
        assertTrue(Screens.shows(activity, "কোনো ফলাফল মেলেনি। অন্য নামে খুঁজে দেখুন।"));
    }

    @Test
    public void normalizeFoldsCaseDigitsJoinersAndPunctuation() {
        // Lowercases, maps Bangla digits to Latin, turns the slash into a space and drops the
        // trailing "!".
        assertEquals("hsc 12", MainActivity.normalize("HSC/১২!"));
        // The single code point U+09DF and the typed sequence for the same letter normalize to one
        // form, so either spelling finds the entry.
        assertEquals(MainActivity.normalize("ব্যাংক নি\u09dfোগ"), MainActivity.normalize("ব্যাংক নিয়োগ"));
        // The zero-width non-joiner U+200C and joiner U+200D are removed.
        assertEquals("র্যাব", MainActivity.normalize("র\u200c্\u200dযাব"));
        assertEquals("0123456789", MainActivity.latinDigits("০১২৩৪৫৬৭৮৯"));
    }

    @Test
    public void chipsAndCategoriesFilterTheList() throws Exception {
        MainActivity activity = launch();
        // The upcoming chip leaves only the HSC entry. The published chip leaves the other
        // thirteen, and tapping it again clears the filter back to fourteen.
        Screens.click(activity, "আসন্ন ফলাফল");
        assertTrue(Screens.shows(activity, "১ ফলাফল ও পোর্টাল"));
        assertTrue(Screens.shows(activity, HSC));
        Screens.click(activity, "প্রকাশিত ফলাফল");
        assertTrue(Screens.shows(activity, "১৩ ফলাফল ও পোর্টাল"));
        Screens.click(activity, "প্রকাশিত ফলাফল");
        assertTrue(Screens.shows(activity, "১৪ ফলাফল ও পোর্টাল"));
        // Category positions 3, 6 and 10 narrow the list to two, three and one entries, and the
        // chosen category's name appears on screen.
        chooseCategory(activity, 3);
        assertTrue(Screens.shows(activity, "ভর্তি"));
        assertTrue(Screens.shows(activity, "২ ফলাফল ও পোর্টাল"));
        chooseCategory(activity, 6);
        assertTrue(Screens.shows(activity, "বিসিএস"));
        assertTrue(Screens.shows(activity, "৩ ফলাফল ও পোর্টাল"));
        chooseCategory(activity, 10);
        assertTrue(Screens.shows(activity, "সমন্বিত ব্যাংক সিনিয়র অফিসার লিখিত ফলাফল"));
        assertTrue(Screens.shows(activity, "১ ফলাফল ও পোর্টাল"));
    }

    @Test
    public void detailShowsFactsAndLinksTheReplacement() throws Exception {
        MainActivity activity = launch();
        Screens.click(activity, BCS_WRITTEN);
        List<String> texts = StartApp.texts(activity);
        // Each fact row is a label and a value joined by two spaces, a middle dot and two spaces.
        // Notes, the roll field and the notification toggle for the job type are also shown.
        assertTrue(texts.containsAll(Arrays.asList("সাল বা সেশন  ·  ৪৬তম", "পরীক্ষার ধাপ  ·  লিখিত",
                "প্রকাশের তারিখ  ·  ২২ জুন ২০২৬", "চাকরির ধরন  ·  বিসিএস", "•  রেজিস্ট্রেশন নম্বর",
                "মৌখিক পরীক্ষার সময়সূচি পরে জানানো হবে।", "প্রকাশনা বিজ্ঞপ্তি দেখুন",
                "পরীক্ষার রোল নম্বর", "বিসিএস · নোটিফিকেশন")));
        Screens.click(activity, "‹  সব ফলাফলে ফিরুন");
        assertTrue(Screens.shows(activity, "সব ফলাফল"));

        // The superseded BCS preliminary entry sits on page two. Its detail page carries a
        // replacement notice and no roll field, and its link opens the revised list.
        Screens.click(activity, "পরের পৃষ্ঠা");
        Screens.click(activity, "৪৬তম বিসিএস প্রিলিমিনারি ফলাফল");
        assertTrue(Screens.shows(activity, "এই তালিকার জায়গায় নতুন তালিকা প্রকাশিত হয়েছে।"));
        assertNull(Screens.find(activity, "পরীক্ষার রোল নম্বর"));
        Screens.click(activity, "বর্তমান তালিকা দেখুন");
        assertTrue(Screens.shows(activity, "৪৬তম বিসিএস প্রিলিমিনারি সংশোধিত ফলাফল"));

        Screens.click(activity, "‹  সব ফলাফলে ফিরুন");
        Screens.click(activity, HSC);
        // An unpublished entry shows its expected date and a not-yet-published notice instead of a
        // publication date.
        assertTrue(Screens.shows(activity, "সম্ভাব্য প্রকাশের তারিখ  ·  ২৮ ডিসেম্বর ২০২৬"));
        assertTrue(Screens.shows(activity, "এই ধাপের ফলাফল এখনো প্রকাশিত হয়নি।"));
    }

    @Test
    public void savedReleasesListOnTheSavedScreen() throws Exception {
        MainActivity activity = launch();
        Screens.click(activity, SSC);
        // After saving, the same button reads "সংরক্ষণ সরান" (remove from saved) and is selected.
        // That label is how the test finds it.
        Screens.click(activity, "ফলাফল সংরক্ষণ করুন");
        assertTrue(Screens.find(activity, "সংরক্ষণ সরান").isSelected());
        Screens.click(activity, "সংরক্ষিত");
        assertTrue(Screens.shows(activity, "সংরক্ষিত ফলাফল"));
        assertTrue(Screens.shows(activity, SSC));
        assertFalse(Screens.shows(activity, BCS_WRITTEN));
        Screens.click(activity, SSC);
        // Unsaving from the detail page empties the saved screen, and the home tab still lists all
        // fourteen entries.
        Screens.click(activity, "সংরক্ষণ সরান");
        Screens.click(activity, "‹  সব ফলাফলে ফিরুন");
        assertTrue(Screens.shows(activity, "এখনো কোনো ফলাফল সংরক্ষণ করেননি।"));
        Screens.click(activity, "হোম");
        assertTrue(Screens.shows(activity, "১৪ ফলাফল ও পোর্টাল"));
    }

    @Test
    public void englishAndDarkTogglesRebuildTheScreen() throws Exception {
        MainActivity activity = launch();
        // "EN" switches titles to English, and "☾" switches the theme, after which the toggle
        // shows "☀".
        Screens.click(activity, "EN");
        assertTrue(Screens.shows(activity, "All results"));
        assertTrue(Screens.shows(activity, "SSC results 2026"));
        Screens.click(activity, "☾");
        assertTrue(Screens.shows(activity, "☀"));
        // Four parents up from the heading is the view whose background holds the theme colour.
        // Any change to the layout nesting breaks this lookup.
        View page = (View) Screens.find(activity, "All results").getParent().getParent().getParent().getParent();
        // The page background must be exactly this ARGB value after the theme switch.
        assertEquals(0xff190f0c, ((ColorDrawable) page.getBackground()).getColor());
        Screens.click(activity, "বাংলা");
        assertTrue(Screens.shows(activity, "সব ফলাফল"));
    }

    @Test
    public void englishShowsEveryJobTypeInEnglish() throws Exception {
        MainActivity activity = launch();
        Screens.click(activity, "EN");
        Screens.click(activity, "Category");
        List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Positions 6 to 11 of the English category list are the six job types, in this order.
        assertEquals(Arrays.asList("BCS", "Non-cadre", "Departmental exams", "Primary teachers",
                "Bank recruitment", "Other jobs"), items.subList(6, 12));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) Screens.find(activity, "Enter the exam name")).setText("senior scale");
        Screens.click(activity, "Senior scale departmental exam results");
        assertTrue(Screens.shows(activity, "Job type  ·  Departmental exams"));
        assertTrue(Screens.shows(activity, "Departmental exams · Notifications"));
    }

    @Test
    public void settingsMenuOpensSignInConnectionAndPrivacy() throws Exception {
        MainActivity activity = launch();
        Screens.click(activity, "≡");
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The menu has three items, opened below by their positions 2 and 0.
        assertEquals(Arrays.asList("লগইন ও নোটিফিকেশন", "লাইভ ফলাফল সংযোগ", "উৎস ও গোপনীয়তা"),
                Arrays.asList(menu.getItems()));
        menu.clickOnItem(2);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Folafoll একটি স্বাধীন ক্যাটালগ।"));
        Screens.click(activity, "≡");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The sign-in item and the notification button both start AlertSettingsActivity. Each
        // getNextStartedActivity call takes that start off the queue, so the second check sees
        // only the second start.
        assertEquals(AlertSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Screens.click(activity, "নোটিফিকেশন");
        assertEquals(AlertSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStepsOutOneLevelAndStateSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Searching "ফলাফল" (result) still leaves two pages, so the test can recreate the activity
        // while on page two.
        search(activity, "ফলাফল");
        Screens.click(activity, "পরের পৃষ্ঠা");
        // After recreation, the query, the page and later the open detail page are all still in
        // place.
        controller.recreate();
        activity = controller.get();
        StartApp.waitFor(() -> true);
        assertTrue(Screens.shows(activity, "২ / ২"));
        Screens.click(activity, "৪৬তম বিসিএস প্রিলিমিনারি ফলাফল");
        controller.recreate();
        activity = controller.get();
        assertTrue(Screens.shows(activity, "এই তালিকার জায়গায় নতুন তালিকা প্রকাশিত হয়েছে।"));
        // Back leaves the detail page for the search list, then clears the search. Only a third
        // back, from the unfiltered home list, finishes the activity.
        activity.onBackPressed();
        assertTrue(Screens.shows(activity, "সব ফলাফল · অনুসন্ধান"));
        activity.onBackPressed();
        assertTrue(Screens.shows(activity, "১৪ ফলাফল ও পোর্টাল"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void officialButtonOpensTheViewerOrSaysTheLinkIsMissing() throws Exception {
        MainActivity activity = launch();
        Screens.click(activity, BCS_WRITTEN);
        Screens.click(activity, "অফিসিয়াল পিডিএফ খুলুন");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The link is passed to SourceActivity in EXTRA_URL.
        assertEquals("https://bpsc.gov.bd/result/46-written.pdf", opened.getStringExtra(SourceActivity.EXTRA_URL));
        Screens.click(activity, "‹  সব ফলাফলে ফিরুন");
        Screens.click(activity, "পরের পৃষ্ঠা");
        Screens.click(activity, HSC);
        Screens.click(activity, "অফিসিয়াল তালিকা খুলুন");
        // An entry with no official link shows a toast and starts nothing.
        assertEquals("অফিসিয়াল লিংক পাওয়া যায়নি।", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openedWithADestinationShowsThatList() throws Exception {
        // EXTRA_DESTINATION "saved" opens on the saved list, and a later onNewIntent with "home"
        // switches the running activity back.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_DESTINATION, "saved")).setup().get();
        assertTrue(Screens.shows(activity, "এখনো কোনো ফলাফল সংরক্ষণ করেননি।"));
        activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_DESTINATION, "home"));
        assertTrue(Screens.shows(activity, "১৪ ফলাফল ও পোর্টাল"));
    }
}
