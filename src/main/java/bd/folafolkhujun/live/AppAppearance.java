/*
 * Holds the app's appearance choices: dark or light theme, Bangla or English text, dialog styling
 * and dark-mode colors. The two choices are boolean flags in one private preferences file, and
 * each flag defaults to false. `text` and `color` take the flag as a parameter instead of a
 * Context, so a caller can read `english(context)` or `dark(context)` once and pass the result to
 * many calls. English text comes from a fixed table that maps the Bangla strings used in the UI to
 * English ones, and any string not in the table is shown as it is.
 */
package bd.folafolkhujun.live;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Only static members, so every caller shares one translation table and one preferences file name.
 */
final class AppAppearance {
    /**
     * Keys must match the Bangla text passed to `text` exactly, including spaces, punctuation and
     * the ellipsis character. Any difference makes the lookup miss, and the Bangla string then
     * appears even in English mode. The map is private and written only in the static initializer
     * below.
     */
    private static final Map<String, String> ENGLISH = new HashMap<>();

    static {
        ENGLISH.put("লগইন ও নোটিফিকেশন", "Sign-in and notifications");
        ENGLISH.put("Gmail দিয়ে লগইন করুন", "Sign in with your Gmail address");
        ENGLISH.put("Gmail বা ইমেইল ঠিকানা", "Gmail or email address");
        ENGLISH.put("একবার ব্যবহারযোগ্য কোড পাঠানো হবে।", "We’ll send you a one-time code.");
        ENGLISH.put("নতুন ফলাফলের নোটিফিকেশন দেখুন", "Check for result alerts");
        ENGLISH.put("নতুন ফলাফলের নোটিফিকেশন পাঠানো হয়েছে।", "New result notifications were posted.");
        ENGLISH.put("নতুন কিছু নেই। সর্বশেষ নোটিফিকেশন আগেই পাঠানো হয়েছে।", "You're up to date. The latest alerts were already posted.");
        ENGLISH.put("অনুসরণ করা চাকরির জন্য নতুন ফলাফলের নোটিফিকেশন নেই।", "There are no new alerts for the job types you follow.");
        ENGLISH.put("ব্যাকগ্রাউন্ড নোটিফিকেশন চালু হয়নি। অ্যাপ খুলে নতুন ফলাফল দেখুন।", "Background alerts are unavailable. Open the app to check for new results.");
        ENGLISH.put("নোটিফিকেশনের অবস্থা পাওয়া যাচ্ছে না।", "We couldn’t check notifications. Try again.");
        ENGLISH.put("রোল নম্বর লিখুন", "Enter roll");
        ENGLISH.put("১ থেকে ২৪টি বাংলা বা ইংরেজি অঙ্ক লিখুন।", "Enter 1 to 24 Bangla or English digits.");
        ENGLISH.put("রোল নম্বর খোঁজা হচ্ছে…", "Searching for the roll number…");
        ENGLISH.put("এই পিডিএফে রোল নম্বরটি পাওয়া যায়নি।", "The roll number was not found in this PDF.");
        ENGLISH.put("এই পিডিএফে খোঁজার মতো লেখা নেই।", "This PDF has no searchable text.");
        ENGLISH.put("এই পিডিএফে রোল নম্বর খোঁজা যায়নি।", "The PDF could not be searched for a roll number.");
        ENGLISH.put("বাতিল", "Cancel");
        ENGLISH.put("পরীক্ষামূলক নোটিফিকেশন পাঠান", "Send a test notification");
        ENGLISH.put("পরীক্ষামূলক নোটিফিকেশন পাঠানো হয়েছে।", "Test notification sent.");
        ENGLISH.put("ফোনের নোটিফিকেশন সেটিংস", "Phone notification settings");
        ENGLISH.put("এই ফোনে নোটিফিকেশন চালু হয়নি। আবার চেষ্টা করুন।", "Notifications could not be enabled on this phone. Try again.");
        ENGLISH.put("সব ফলাফল", "All results");
        ENGLISH.put("নোটিফিকেশন", "Notifications");
        ENGLISH.put("সংরক্ষিত", "Saved");
        ENGLISH.put("ডার্ক মোড চালু করুন", "Switch to dark mode");
        ENGLISH.put("লাইট মোড চালু করুন", "Switch to light mode");
        ENGLISH.put("ফলাফল খুঁজুন", "Find results");
        ENGLISH.put("আসন্ন ফলাফল", "Upcoming results");
        ENGLISH.put("প্রকাশিত ফলাফল", "Published results");
        ENGLISH.put("ক্যাটাগরি", "Category");
        ENGLISH.put("চাকরি", "Jobs");
        ENGLISH.put("ব্যাংক নিয়োগ", "Bank recruitment");
        ENGLISH.put("বিসিএস", "BCS");
        ENGLISH.put("নন-ক্যাডার", "Non-cadre");
        ENGLISH.put("বিভাগীয় পরীক্ষা", "Departmental exams");
        ENGLISH.put("প্রাথমিক শিক্ষক", "Primary teachers");
        ENGLISH.put("অন্যান্য চাকরি", "Other jobs");
        ENGLISH.put("ভর্তি", "Admissions");
        ENGLISH.put("প্রতিযোগিতা", "Competitions");
        ENGLISH.put("আগের পৃষ্ঠা", "Previous page");
        ENGLISH.put("পরের পৃষ্ঠা", "Next page");
        ENGLISH.put("আজ প্রকাশিত", "Published today");
        ENGLISH.put("আজ প্রকাশিত ফলাফল", "Results published today");
        ENGLISH.put("আজকের ফলাফল দেখুন", "See today’s results");
        ENGLISH.put("সব ফলাফলে ফিরুন", "Back to all results");
        ENGLISH.put("বন্ধ করুন", "Close");
        ENGLISH.put("ফল অপ্রকাশিত", "Not published yet");
        ENGLISH.put("সংরক্ষিত ফলাফল", "Saved results");
        ENGLISH.put("এই ধাপের ফলাফল এখনো প্রকাশিত হয়নি।", "Results for this stage have not been published yet.");
        ENGLISH.put("পরীক্ষার রোল নম্বর", "Exam roll number");
        ENGLISH.put("যেমন ০০১২৩৪", "For example, 001234");
        ENGLISH.put("রোল মিলিয়ে দেখুন", "Check roll number");
        ENGLISH.put("রোল যাচাই হচ্ছে…", "Checking roll number…");
        ENGLISH.put("সাল বা সেশন", "Year or session");
        ENGLISH.put("পরীক্ষার ধাপ", "Exam stage");
        ENGLISH.put("বোর্ড বা ইউনিট", "Board or unit");
        ENGLISH.put("প্রকাশের তারিখ", "Publication date");
        ENGLISH.put("সম্ভাব্য প্রকাশের তারিখ", "Expected publication date");
        ENGLISH.put("বর্তমান তালিকা দেখুন", "View the current list");
        ENGLISH.put("যা লাগবে", "What you need");
        ENGLISH.put("অফিসিয়াল পিডিএফ খুলুন", "Open official PDF");
        ENGLISH.put("সংরক্ষণ সরান", "Remove from saved");
        ENGLISH.put("অফিসিয়াল ফর্ম খুলুন", "Open official form");
        ENGLISH.put("অফিসিয়াল পোর্টালে লগইন করুন", "Sign in to the official portal");
        ENGLISH.put("রোল অনুসন্ধান", "Roll lookup");
        ENGLISH.put("বাংলাদেশ সরকারি কর্ম কমিশন", "Bangladesh Public Service Commission");
        ENGLISH.put("সব বিভাগ", "All categories");
        ENGLISH.put("শিক্ষা বোর্ড", "Education board");
        ENGLISH.put("সংযোগের অপেক্ষায়", "Connecting…");
        ENGLISH.put("অফলাইন তালিকা", "Offline list");
        ENGLISH.put("ফলাফল হালনাগাদ হচ্ছে…", "Updating results…");
        ENGLISH.put("লাইভ ক্যাটালগ", "Live results");
        ENGLISH.put("হালনাগাদ ব্যর্থ · পুরোনো তালিকা", "Showing the last available list");
        ENGLISH.put("সেটিংস", "Settings");
        ENGLISH.put("উৎস ও গোপনীয়তা", "Sources and privacy");
        ENGLISH.put("লাইভ ফলাফল সংযোগ", "Live results connection");
        ENGLISH.put("পরীক্ষার ফলাফল", "Exam results");
        ENGLISH.put("পরীক্ষা, বোর্ড বা চাকরির নাম", "Exam, education board or job name");
        ENGLISH.put("যেমন এসএসসি, HSC, BCS", "For example, SSC, HSC or BCS");
        ENGLISH.put("পরীক্ষার নাম লিখুন", "Enter the exam name");
        ENGLISH.put("ক্যাটাগরি বেছে নিন", "Choose a category");
        ENGLISH.put("অনুসন্ধান", "Search");
        ENGLISH.put("ফলাফল ও পোর্টাল", "results and portals");
        ENGLISH.put("ক্যাটালগ খোলা যায়নি।", "The catalog could not be opened.");
        ENGLISH.put("এখনো কোনো ফলাফল সংরক্ষণ করেননি।", "No saved results yet.");
        ENGLISH.put("এখন কোনো আসন্ন ফলাফল তালিকাভুক্ত নেই।", "No upcoming results are listed.");
        ENGLISH.put("কোনো ফলাফল মেলেনি। অন্য নামে খুঁজে দেখুন।", "No results found. Try another name.");
        ENGLISH.put("শিক্ষা বোর্ডের ফলাফল খুলুন", "Open education board results");
        // Two spaces follow the arrow here, while the "‹ ফিরুন" key further down has one; each key
        // only matches text with the same spacing.
        ENGLISH.put("‹  সব ফলাফলে ফিরুন", "‹  Back to results");
        ENGLISH.put("চাকরির ধরন", "Job type");
        ENGLISH.put("এই তালিকার জায়গায় নতুন তালিকা প্রকাশিত হয়েছে।", "An updated list has been published.");
        ENGLISH.put("অফিসিয়াল তালিকা খুলুন", "Open the official list");
        ENGLISH.put("প্রকাশনা বিজ্ঞপ্তি দেখুন", "View publication notice");
        ENGLISH.put("ফলাফল সংরক্ষণ করুন", "Save result");
        ENGLISH.put("ফলাফল", "Results");
        ENGLISH.put("হোম", "Home");
        ENGLISH.put("বিভাগীয়", "Departmental");
        ENGLISH.put("সরকারি চাকরি", "Government jobs");
        ENGLISH.put("অন্যান্য", "Other");
        ENGLISH.put("অফিসিয়াল লিংক পাওয়া যায়নি।", "The official link is unavailable.");
        ENGLISH.put("ফলাফলটি বর্তমানে পাওয়া যাচ্ছে না।", "This result is currently unavailable.");
        ENGLISH.put("শুধু বাংলা বা ইংরেজি অঙ্কে রোল লিখুন।", "Enter the roll number in Bangla or English digits.");
        ENGLISH.put("লাইভ সংযোগ পাওয়া যায়নি। অফিসিয়াল পিডিএফ খুলে দেখুন।", "The live lookup is unavailable. Open the official PDF.");
        ENGLISH.put("প্রকাশিত তালিকায় রোলটি পাওয়া গেছে।", "Roll found in the published list.");
        ENGLISH.put("এই তালিকায় রোলটি পাওয়া যায়নি। সাল ও ধাপ মিলিয়ে দেখুন।", "Roll not found. Check the year and exam stage.");
        ENGLISH.put("অনেকবার চেষ্টা হয়েছে। কিছুক্ষণ পর আবার চেষ্টা করুন।", "Too many attempts. Try again shortly.");
        ENGLISH.put("রোল নম্বরটি আবার যাচাই করুন।", "Check the roll number again.");
        ENGLISH.put("এই পিডিএফ থেকে রোল যাচাই চালু নেই। অফিসিয়াল তালিকা দেখুন।", "Roll lookup is unavailable for this PDF. Open the official list.");
        ENGLISH.put("এখন রোল যাচাই করা যাচ্ছে না। অফিসিয়াল তালিকা দেখুন।", "Roll lookup is unavailable. Open the official list.");
        ENGLISH.put("পিডিএফ খুলুন", "Open PDF");
        ENGLISH.put("ডাউনলোড", "Download");
        ENGLISH.put("খুঁজুন", "Find");
        ENGLISH.put("আগের", "Previous");
        ENGLISH.put("পরের", "Next");
        ENGLISH.put("ইমেইল", "Email");
        ENGLISH.put("ইমেইল বদলান", "Change email");
        ENGLISH.put("চালু করুন", "Enable");
        ENGLISH.put("কোড পাঠান", "Send code");
        ENGLISH.put("যে ধরনের চাকরির ফলাফল চান, সেটি অনুসরণ করুন।", "Follow the job types you want results for.");
        ENGLISH.put("নোটিফিকেশন চালুর আগে ক্যাটালগের লাইভ সংযোগ প্রয়োজন।", "Connect to the live catalog to enable notifications.");
        ENGLISH.put("এই ফোনে নোটিফিকেশন চালু করুন", "Enable notifications on this phone");
        ENGLISH.put("এই ফোন থেকে লগআউট করুন", "Sign out of this phone");
        ENGLISH.put("অ্যাকাউন্ট মুছুন", "Delete account");
        // The key starts with a space because this fragment is looked up on its own. The leading
        // space must stay in both the key and the caller's string for them to match.
        ENGLISH.put(" ঠিকানায় পাঠানো কোড লিখুন।", " Enter the code sent to this address.");
        ENGLISH.put("ইমেইল কোড", "Email code");
        ENGLISH.put("কোড যাচাই করুন", "Verify code");
        ENGLISH.put("আবার কোড পাঠান", "Resend code");
        ENGLISH.put("ইমেইল দিয়ে নিবন্ধন বা লগইন করুন।", "Register or sign in with your email.");
        ENGLISH.put("ইমেইল ঠিকানা", "Email address");
        ENGLISH.put("ইমেইলে কোড পাঠান", "Send an email code");
        ENGLISH.put("সঠিক ইমেইল ঠিকানা লিখুন।", "Enter a valid email address.");
        ENGLISH.put("কোড পাঠানো হয়েছে।", "Code sent.");
        ENGLISH.put("ইমেইলে পাওয়া সংখ্যার কোডটি দিন।", "Enter the numeric code from your email.");
        ENGLISH.put("ইমেইল যাচাই হয়েছে।", "Email verified.");
        ENGLISH.put("অপেক্ষা করুন…", "Please wait…");
        ENGLISH.put("নোটিফিকেশনের জন্য আবার লগইন করুন।", "Sign in again to manage notifications.");
        ENGLISH.put("‹ ফিরুন", "‹ Back");
        ENGLISH.put("আবার লোড করুন", "Reload");
        ENGLISH.put("পিডিএফ", "PDF");
        ENGLISH.put("লেখা খুঁজুন", "Find text");
        ENGLISH.put("পিডিএফে লেখা খুঁজুন", "Find text in PDF");
        ENGLISH.put("সংরক্ষণ", "Save");
        ENGLISH.put("ফাইল সংরক্ষণ করুন", "Save file");
        // Two different Bangla keys may share one English value; only the keys need to be
        // distinct.
        ENGLISH.put("পিডিএফ ডাউনলোড", "Download PDF");
        ENGLISH.put("পিডিএফ ডাউনলোড করুন", "Download PDF");
    }

    /**
     * Both flags live in the "appearance" file under the keys "dark" and "english". Any code that
     * writes them must use the same file name and keys, or these readers keep returning their
     * defaults. The file is read again on each call, so a change takes effect at the next call.
     */
    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("appearance", Context.MODE_PRIVATE);
    }

    /**
     * Light theme is the default when the key was never written.
     */
    static boolean dark(Context context) {
        return settings(context).getBoolean("dark", false);
    }

    /**
     * Bangla is the default when the key was never written, so `text` passes strings through
     * untranslated.
     */
    static boolean english(Context context) {
        return settings(context).getBoolean("english", false);
    }

    /**
     * Picks the platform Material alert-dialog theme that matches the dark flag. It is read per
     * call, so a theme change applies to the next dialog that is built, not to one already open.
     */
    static int dialogTheme(Context context) {
        return dark(context) ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    /**
     * With english false, the value is returned unchanged, even if it is a table key. With english
     * true, `text(true, "বাতিল")` gives "Cancel", while a string missing from the table, such as
     * an exam name, comes back as it was. A null value returns null, because `HashMap` allows a
     * null lookup and the table has no null key, so the default is used.
     */
    static String text(boolean english, String value) {
        return english ? ENGLISH.getOrDefault(value, value) : value;
    }

    // Maps a light-theme color to its dark-theme counterpart; unknown colors pass through.
    static int color(boolean dark, int light) {
        // In light mode the input color is always returned as it is, so the `FolafollUi` constants
        // are the light palette.
        if (!dark) return light;
        // The `FolafollUi` constants used as case labels must be compile-time int constants. Two
        // of them with the same value would not compile, as duplicate case labels. Each dark
        // replacement keeps the full 0xff alpha byte. For example, `color(true, FolafollUi.INK)`
        // returns 0xfffff1e8.
        switch (light) {
            case FolafollUi.INK: return 0xfffff1e8;
            case FolafollUi.MUTED: return 0xffd8bdae;
            case FolafollUi.ACCENT: return 0xffffae82;
            case FolafollUi.BORDER: return 0xff624438;
            case FolafollUi.SOFT: return 0xff462a20;
            case FolafollUi.BACKGROUND: return 0xff190f0c;
            case FolafollUi.WHITE: return 0xff231916;
            // A color not listed, such as a one-off tint, keeps its light value in dark mode. A
            // new palette color needs its own case here to get a dark counterpart.
            default: return light;
        }
    }

    /**
     * Private constructor so the class cannot be instantiated; all access goes through the static
     * methods.
     */
    private AppAppearance() {
    }
}
