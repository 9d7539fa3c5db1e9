package xyz.s20p.tv;

import java.util.Locale;
import java.util.Map;

final class EpgName {
    /**
     * Strips quality and region words only as whole words, then every non-alphanumeric. "CNN HD
     * (US)" becomes "cnn", and null becomes "".
     */
    static String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.US)
                .replaceAll("\\b(uhd|fhd|hd|sd|4k|1080p|720p|us|usa)\\b", "")
                .replaceAll("[^a-z0-9]", "");
    }

    /** Maps a name to its id; a name seen with conflicting ids is marked ambiguous with "". */
    static void remember(Map<String, String> names, String name, String id) {
        if (name.isEmpty()) return;
        String previous = names.get(name);
        if (previous == null) names.put(name, id);
        else if (!previous.equalsIgnoreCase(id)) names.put(name, "");
    }
}
