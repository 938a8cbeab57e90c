/*
 * Maps job-type codes to display labels through parallel arrays read by the same index. label()
 * returns an empty string for an unknown or null code.
 */
package bd.folafolkhujun.live;

final class JobTypes {
    static final String[] CODES = {"bcs", "non-cadre", "departmental",
            "primary", "bank", "other"};
    static final String[] LABELS = {"বিসিএস", "নন-ক্যাডার",
            "বিভাগীয় পরীক্ষা", "প্রাথমিক শিক্ষক", "ব্যাংক নিয়োগ", "অন্যান্য চাকরি"};

    static String label(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return LABELS[i];
        return "";
    }

    private JobTypes() {}
}
