/*
 * Sorts a category's channel list in place. For local broadcast categories, channels group by a
 * city and call sign parsed from the name, with Houston stations first. For entertainment with
 * known local calls, channels naming those calls are pinned in a fixed station order. Otherwise,
 * channels cluster by a network key with feed and quality suffixes removed. Derived values are
 * computed once per channel into identity maps before sorting, so the comparator does no parsing.
 * Remaining ties fall to the rank map (default 2), the match key, the name and finally the id.
 */
package xyz.s20p.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LiveChannelOrder {
    /**
     * In "(KHOU-TV - Houston)", group 1 is the call KHOU and group 2 is the text after the dash,
     * used as a city.
     */
    private static final Pattern PAREN_CALL = Pattern.compile("\\(([KW][A-Z]{2,3})(?:-(?:TV|DT)\\d*)?(?:\\s*-\\s*([^)]*))?\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CALL = Pattern.compile("\\b([KW][A-Z]{2,3})(?:-(?:TV|DT)\\d*)?\\b");
    /**
     * In "US| Houston |…", group 1 is the text between the first two pipes after a two-letter
     * prefix.
     */
    private static final Pattern PIPE = Pattern.compile("^[A-Z]{2}\\s*\\|\\s*([^|]+)\\|", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAGS = Pattern.compile("\\s*\\([^)]*\\)\\s*$");
    private static final Pattern QUALITY = Pattern.compile("(?i)\\b(hd|fhd|uhd|shd|sd|4k|backup|alternate)\\b");
    private static final Pattern FEED_END = Pattern.compile("\\s+(?:east|west|lhd|hd|fhd|uhd|shd|sd|4k|backup|alternate|sp|[a-h]|s|w|x|y|1080p|720p)$");
    private static final Pattern COMPACT = Pattern.compile("[^a-z0-9]");
    private static final Pattern MY20 = Pattern.compile("\\bMY\\s*20(?:\\s+HOUSTON)?\\b");
    private static final String[] HOUSTON = {"KPRC", "KUHT", "KHOU", "KTRK", "KTXH", "KRIV", "KIAH", "KPXB", "KYAZ"};
    static final class Place { String city = "", call = ""; }
    static final class Network { String group, edition; }

    private static String cleanCity(String value) {
        String city = value.trim();
        // Removes up to three trailing parenthesized tags, so "Houston (East) (HD)" becomes
        // "Houston".
        for (int index = 0; index < 3; index++) city = TAGS.matcher(city).replaceFirst("").trim();
        // Quality words become spaces, then a trailing two-letter state such as ", TX" is dropped.
        city = QUALITY.matcher(city).replaceAll(" ").trim().replaceFirst("(?i),?\\s+[A-Z]{2}$", "").trim();
        // "St. Louis" becomes "saint louis", so both spellings compare equal.
        return city.toLowerCase(Locale.US)
                .replaceAll("\\bst\\.?\\s+", "saint ")
                .replaceAll("[^a-z0-9]+", " ")
                .trim()
                .replaceAll("\\s+", " ");
    }

    static Place place(String name) {
        Place place = new Place();
        String display = name == null ? "" : ProviderKey.display(name);
        Matcher pipe = PIPE.matcher(display);
        // A pipe-delimited city takes priority; the parenthesized text is used only when none was
        // found.
        if (pipe.find()) place.city = cleanCity(pipe.group(1));
        Matcher call = PAREN_CALL.matcher(display);
        if (call.find()) {
            place.call = call.group(1).toUpperCase(Locale.US);
            // Without a dash part, the text following the parenthesis is taken, so "ABC (KTRK)
            // Houston" gives call KTRK and city "houston".
            if (place.city.isEmpty()) place.city = cleanCity(call.group(2) != null ? call.group(2) : display.substring(call.end()));
        } else {
            // Uppercasing first lets the case-sensitive CALL pattern match lowercase names; no
            // city is derived here.
            Matcher bare = CALL.matcher(display.toUpperCase(Locale.US));
            if (bare.find()) place.call = bare.group(1);
        }
        return place;
    }

    private static Network network(String normalized) {
        String value = normalized;
        // Strip trailing feed/quality suffixes so regional and HD variants share a network key.
        for (int i = 0; i < 6; i++) {
            String stripped = FEED_END.matcher(value).replaceFirst("");
            if (stripped.equals(value)) break;
            value = stripped;
        }
        value = COMPACT.matcher(value).replaceAll("");
        // Aliases map spelling variants onto one key before brand grouping.
        if (value.startsWith("truetv")) value = "trutv" + value.substring(6);
        if (value.equals("usa")) value = "usanetwork";
        if (value.equals("we")) value = "wetv";
        Network network = new Network();
        network.group = value;
        network.edition = value;
        // Editions stay distinct but share a brand group, so "tvlandclassic" has group "tvland"
        // and edition "tvlandclassic".
        for (String brand : new String[]{"tvland", "tvone", "trutv", "wetv", "usanetwork"})
            if (value.startsWith(brand)) { network.group = brand; break; }
        return network;
    }

    static String networkKey(String name) { return network(ProviderKey.match(name)).group; }

    static void sort(List<PlaylistClient.Channel> channels, String category, Map<String, Integer> rank) { sort(channels, category, rank, Collections.emptySet()); }

    static void sort(List<PlaylistClient.Channel> channels, String category, Map<String, Integer> rank, Set<String> localStationCalls) {
        // matches needs the whole string to equal one of the names, so "fox news" is not treated
        // as a local station category.
        boolean localStation = category.matches("abc|cbs|nbc|fox|cw|pbs|ion|metv|my|thistv|univision|telemundo");
        boolean existingLocalStation = "entertainment".equals(category) && !localStationCalls.isEmpty();
        // Houston stations come first, then the remaining local calls alphabetically.
        List<String> stationOrder = new ArrayList<>();
        if (existingLocalStation) {
            // With calls {WABC, KTRK, KHOU}, the order is KHOU, KTRK, WABC, since Houston calls
            // follow the HOUSTON array and the rest follow TreeSet order.
            for (String stationCall : HOUSTON) if (localStationCalls.contains(stationCall)) stationOrder.add(stationCall);
            Set<String> remainingStations = new TreeSet<>(localStationCalls);
            for (String stationCall : remainingStations) if (!stationOrder.contains(stationCall)) stationOrder.add(stationCall);
        }
        IdentityHashMap<PlaylistClient.Channel, Place> places = new IdentityHashMap<>();
        HashMap<String, String> stationCity = new HashMap<>();
        IdentityHashMap<PlaylistClient.Channel, String> key = new IdentityHashMap<>();
        IdentityHashMap<PlaylistClient.Channel, Network> nets = new IdentityHashMap<>();
        IdentityHashMap<PlaylistClient.Channel, Integer> pinned = new IdentityHashMap<>();
        for (PlaylistClient.Channel channel : channels) {
            key.put(channel, ProviderKey.match(channel.name));
            nets.put(channel, network(key.get(channel)));
            int pin = Integer.MAX_VALUE;
            if (existingLocalStation) {
                String upperName = channel.name == null ? "" : channel.name.toUpperCase(Locale.US);
                for (int index = 0; index < stationOrder.size(); index++) {
                    String stationCall = stationOrder.get(index);
                    // The first station in order whose call appears anywhere in the upper-cased
                    // name wins; KTXH also claims names reading "MY 20" or "MY20 HOUSTON".
                    if (upperName.contains(stationCall) || "KTXH".equals(stationCall)
                            && MY20.matcher(upperName).find()) {
                        pin = index;
                        break;
                    }
                }
            }
            pinned.put(channel, pin);
            if (localStation) {
                Place place = place(channel.name);
                places.put(channel, place);
                // This pin to 0 is separate from the station pins because the two flags cannot
                // both hold, so in local categories a channel is either first (Houston) or
                // unpinned.
                boolean houston = Arrays.asList(HOUSTON).contains(place.call)
                        || key.get(channel).matches(".*\\bhouston\\b.*");
                if (houston) pinned.put(channel, 0);
                // Keep the shortest (then alphabetically first) city seen for each call sign.
                if (!place.call.isEmpty() && !place.city.isEmpty()) {
                    String shortest = stationCity.get(place.call);
                    if (shortest == null || place.city.length() < shortest.length()
                            || place.city.length() == shortest.length()
                            && place.city.compareTo(shortest) < 0) stationCity.put(place.call, place.city);
                }
            }
        }
        if (localStation)
            for (Place place : places.values()) if (stationCity.containsKey(place.call)) place.city = stationCity.get(place.call);
        Collections.sort(channels, (left, right) -> {
            int result = Integer.compare(pinned.get(left), pinned.get(right));
            if (result != 0) return result;
            boolean stationPinned = pinned.get(left) != Integer.MAX_VALUE;
            if (localStation) {
                Place a = places.get(left), b = places.get(right);
                String cityA = a.city.isEmpty() ? "\uFFFF" + key.get(left) : a.city;
                String cityB = b.city.isEmpty() ? "\uFFFF" + key.get(right) : b.city;
                if ((result = cityA.compareTo(cityB)) != 0) return result;
                if ((result = a.call.compareTo(b.call)) != 0) return result;
            } else if (!stationPinned) {
                Network a = nets.get(left), b = nets.get(right);
                if ((result = a.group.compareTo(b.group)) != 0) return result;
                if ((result = a.edition.compareTo(b.edition)) != 0) return result;
            }
            // A missing rank counts as 2, so channels ranked 0 or 1 come before unranked ones and
            // higher ranks after.
            if ((result = Integer.compare(rank.containsKey(left.id) ? rank.get(left.id) : 2, rank.containsKey(right.id) ? rank.get(right.id) : 2)) != 0) return result;
            if ((result = key.get(left).compareTo(key.get(right))) != 0) return result;
            if ((result = String.valueOf(left.name).compareToIgnoreCase(String.valueOf(right.name))) != 0) return result;
            // The final id comparison makes the order deterministic for channels with identical
            // names.
            return String.valueOf(left.id).compareTo(String.valueOf(right.id));
        });
    }
}
