/*
 * Decides which live categories are listed and whether a channel belongs to the selected one.
 * Besides plain id matches on a channel's category or provider category, it adds three widened
 * views. The synthetic Lifetime category (LIFETIME_ID) is built from channel names, a Movies
 * category also pulls in the max ppv and hbo max categories, and an MLB category also takes
 * channels with mlb in their name. Selection computes these flags and the movie category ids once,
 * so repeated channel checks avoid the static overload's per-call category lookups.
 */
package xyz.s20p.tv;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class LiveCategoryRules {
    static final String LIFETIME_ID = "@lifetime-links";
    /**
     * Matched exactly against channel.id by entertainmentRemoved, so the prefixed and unprefixed
     * forms are distinct ids.
     */
    private static final Set<String> ENTERTAINMENT_REMOVALS = new HashSet<>(Arrays.asList(
            "p2~31930", "p2~935279", "p2~92384", "p2~935275", "p2~935278",
            "p2~18817", "p2~1185637", "p2~1185638", "p2~1185639", "p2~1185640",
            "p2~1185643", "p2~18898", "90494", "p2~5293", "p2~1203290",
            "p2~18832", "p2~33128", "57498", "57491", "57497", "47796",
            "66323", "47785", "83911", "74958", "70257", "27991",
            "p2~18681", "p2~18831", "p2~33155", "55809", "55810", "55811",
            "p2~33179", "p2~18897", "p2~31934", "p2~31899", "10346",
            "66580", "66582", "66586", "p2~907684", "p2~4135",
            "p2~18812", "p2~91709", "p2~91704", "p2~1182573", "90448"));
    /**
     * Whole-word and case-insensitive, so "Lifetime Movies" and "LMN HD" match but "Lifetimer"
     * does not.
     */
    private static final Pattern LIFETIME = Pattern.compile("\\b(?:lifetime|lmn)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern MLB = Pattern.compile("\\bmlb\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Compared after every non-alphanumeric is stripped from the ProviderKey.category result,
     * which is why entries are written without spaces, such as "uksports" and "maxppv".
     */
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
            "btn", "vix", "accountinformation", "accoutinformation", "maxppv",
            "hbomax", "filipino", "philippine", "philippines", "indonesian",
            "indonesia", "india", "indian", "caribbean", "uk", "uksports",
            "canada", "canadasports", "african", "africa", "brazil",
            "tudnsports", "spanish", "spanishsports", "spanishmusica",
            "laligasports", "univision", "telemundo"));

    static boolean entertainmentRemoved(PlaylistClient.Channel channel) { return channel != null && ENTERTAINMENT_REMOVALS.contains(channel.id); }
    static boolean hidden(String name) { return HIDDEN.contains(ProviderKey.category(name).replaceAll("[^a-z0-9]", "")); }
    static boolean lifetime(String name) { return name != null && LIFETIME.matcher(name).find(); }
    static boolean mlb(String name) { return name != null && MLB.matcher(name).find(); }
    static String label(String name) { return "mlb".equals(ProviderKey.category(name)) ? "MLB" : name; }
    /**
     * Uses the spaced forms "max ppv" and "hbo max"; hidden strips spaces and lists "maxppv" and
     * "hbomax", so these categories are dropped from the list yet their channels still appear
     * under Movies.
     */
    static boolean movieExtra(String name) { String key = ProviderKey.category(name); return "max ppv".equals(key) || "hbo max".equals(key); }

    static boolean includes(String selected, String selectedName, PlaylistClient.Channel channel) {
        return includes(selected, selectedName, channel, null);
    }
    static boolean includes(
            String selected,
            String selectedName,
            PlaylistClient.Channel channel,
            String rawCategoryName) {
        // The Lifetime view ignores categories entirely and returns early, deciding on the channel
        // name alone.
        if (LIFETIME_ID.equals(selected)) return lifetime(channel.name);
        // The movie extra check uses the channel's raw category name, whereas Selection.includes
        // checks category ids collected from the name map.
        return "movies".equals(ProviderKey.category(selectedName)) && movieExtra(rawCategoryName)
                || "*".equals(selected) || selected.equals(channel.category)
                || selected.equals(channel.providerCategory)
                || "mlb".equals(ProviderKey.category(selectedName)) && mlb(channel.name);
    }

    static Selection selection(String selected, Map<String, String> names) { return new Selection(selected, names); }

    static final class Selection {
        final String id;
        final boolean all, lifetimeView, movieView, mlbView;
        final Set<String> movieCategories = new HashSet<>();
        /**
         * Flags are derived from the selected id and its display name in names; the movie category
         * ids are gathered only when the selection is a Movies category.
         */
        Selection(String selected, Map<String, String> names) {
            id = selected;
            all = "*".equals(id);
            lifetimeView = LIFETIME_ID.equals(id);
            String category = ProviderKey.category(names.get(id));
            movieView = "movies".equals(category);
            mlbView = "mlb".equals(category);
            if (movieView) for (Map.Entry<String, String> entry : names.entrySet()) if (movieExtra(entry.getValue())) movieCategories.add(entry.getKey());
        }
        /**
         * all wins first; the Lifetime view checks only the name, and otherwise an id match on
         * either category field is followed by the movie-id set or the MLB name test.
         */
        boolean includes(PlaylistClient.Channel channel) { return all || (lifetimeView ? lifetime(channel.name) : id.equals(channel.category) || id.equals(channel.providerCategory) || (movieView ? movieCategories.contains(channel.category) || movieCategories.contains(channel.providerCategory) : mlbView && mlb(channel.name))); }
    }

    static List<Map.Entry<String, String>> categories(Map<String, String> source, List<PlaylistClient.Channel> channels) {
        ArrayList<Map.Entry<String, String>> result = new ArrayList<>();
        // Hidden names are skipped, and any source entry already using LIFETIME_ID is skipped so
        // the synthetic one cannot be duplicated.
        for (Map.Entry<String, String> entry : source.entrySet()) if (!hidden(entry.getValue()) && !LIFETIME_ID.equals(entry.getKey())) result.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), label(entry.getValue())));
        // The Lifetime entry is appended at most once, at the end of the list, and only when some
        // channel name matches.
        for (PlaylistClient.Channel channel : channels) if (lifetime(channel.name)) { result.add(new AbstractMap.SimpleImmutableEntry<>(LIFETIME_ID, "Lifetime")); break; }
        return result;
    }
}
