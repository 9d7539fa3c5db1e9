/*
 * The tests call the rule classes directly and need no Robolectric runner. channel builds a bare
 * Channel with empty epgId and direct, so only id, name and category, and providerCategory where a
 * test sets it, affect the results. names builds insertion-ordered maps so the expected toString
 * strings have a fixed order, and order reduces a sorted channel list to its names. The
 * consolidation test builds a PlaylistClient with a null Context and fills its public categories
 * and channels maps directly.
 */
package xyz.s20p.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The rules the live guide rests on: category rules, channel order, provider keys and category consolidation. */
public class GuideRulesTest {
    private static PlaylistClient.Channel channel(String id, String name, String category) {
        PlaylistClient.Channel channel = new PlaylistClient.Channel();
        // providerCategory is left at its default; only the MLB selection test sets it.
        channel.id = id; channel.name = name; channel.category = category; channel.epgId = ""; channel.direct = "";
        return channel;
    }

    private static Map<String, String> names(String... pairs) {
        Map<String, String> names = new LinkedHashMap<>();
        // Reads key/value pairs two at a time; an odd number of arguments throws an
        // ArrayIndexOutOfBoundsException at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) names.put(pairs[i], pairs[i + 1]);
        return names;
    }

    private static List<String> order(List<PlaylistClient.Channel> channels) {
        List<String> out = new ArrayList<>();
        for (PlaylistClient.Channel channel : channels) out.add(channel.name);
        return out;
    }

    @Test public void categoriesDropHiddenOnesRelabelMlbAndEndWithLifetime() {
        // The source has a sports category, a regional sports one, an MLB one, an account one and
        // the provider's own entry under LIFETIME_ID; only the first and third remain.
        Map<String, String> source = names("1", "Sports", "2", "UK Sports", "3", "MLB Network", "4", "Account Information", LiveCategoryRules.LIFETIME_ID, "Provider Lifetime");
        // The Lifetime entry is appended last, under the label Lifetime and not the provider's
        // label, and only because a qualifying channel is in the list.
        List<Map.Entry<String, String>> withLifetime = LiveCategoryRules.categories(source, List.of(channel("9", "LMN East", "1")));
        assertEquals("[1=Sports, 3=MLB, @lifetime-links=Lifetime]", withLifetime.toString());
        // The same source with a channel whose name merely starts with "Lifetime" gives no
        // Lifetime entry.
        assertEquals("[1=Sports, 3=MLB]", LiveCategoryRules.categories(source, List.of(channel("9", "Lifetimer", "1"))).toString());
    }

    @Test public void selectionsTakeMovieExtrasMlbNamesAndLifetimeChannels() {
        Map<String, String> categories = names("m", "Movies", "x", "Max PPV", "b", "MLB", "s", "Sports");
        LiveCategoryRules.Selection movies = LiveCategoryRules.selection("m", categories);
        // The Movies selection also takes channels from another category whose name starts with an
        // extra category's name, here "Max PPV".
        assertTrue(movies.includes(channel("1", "Max PPV 1", "x")));
        assertFalse(movies.includes(channel("2", "ESPN", "s")));
        LiveCategoryRules.Selection mlb = LiveCategoryRules.selection("b", categories);
        // MLB takes a channel from another category by its name, but a baseball name without the
        // MLB prefix does not count.
        assertTrue(mlb.includes(channel("3", "MLB Extra Innings 3", "s")));
        assertFalse(mlb.includes(channel("4", "Baseball Tonight", "s")));
        PlaylistClient.Channel moved = channel("5", "Golf", "s");
        moved.providerCategory = "b";
        // A channel whose providerCategory is the MLB id is included even though its category is
        // not.
        assertTrue(mlb.includes(moved));
        LiveCategoryRules.Selection lifetime = LiveCategoryRules.selection(LiveCategoryRules.LIFETIME_ID, categories);
        assertTrue(lifetime.includes(channel("6", "LMN East", "s")));
        assertFalse(lifetime.includes(channel("7", "Lifetimer", "s")));
        // The "*" selection accepts a channel from any category, even one not in the map.
        assertTrue(LiveCategoryRules.selection("*", categories).includes(channel("8", "Anything", "z")));
        assertTrue(LiveCategoryRules.entertainmentRemoved(channel("90494", "Promo", "s")));
        // Compares the whole id, so the p2~ prefixed form of the same number is kept.
        assertFalse(LiveCategoryRules.entertainmentRemoved(channel("p2~90494", "Promo", "s")));
    }

    @Test public void localCategoriesPutHoustonFirstThenCities() {
        List<PlaylistClient.Channel> rows = new ArrayList<>(List.of(channel("1", "NBC 5 (WMAQ - Chicago)", "n"), channel("2", "NBC 4 (WNBC - New York)", "n"), channel("3", "KPRC 2 (KPRC-TV - Houston)", "n")));
        // The empty map leaves no ranking overrides; the Houston station goes first, then Chicago
        // before New York.
        LiveChannelOrder.sort(rows, "nbc", Map.of());
        assertEquals(List.of("KPRC 2 (KPRC-TV - Houston)", "NBC 5 (WMAQ - Chicago)", "NBC 4 (WNBC - New York)"), order(rows));
    }

    @Test public void entertainmentPinsLocalStationsThenGroupsNetworksAndRanksFeeds() {
        List<PlaylistClient.Channel> rows = new ArrayList<>(List.of(channel("1", "Bravo", "e"), channel("2", "KHOU 11", "e"), channel("3", "WXYZ 7 Detroit", "e"), channel("4", "KPRC 2", "e"), channel("5", "AMC", "e")));
        // The fourth argument lists the local call signs; those stations come first in the order
        // asserted below, then the other channels alphabetically.
        LiveChannelOrder.sort(rows, "entertainment", Map.of(), Set.of("KHOU", "KPRC", "WXYZ"));
        assertEquals(List.of("KPRC 2", "KHOU 11", "WXYZ 7 Detroit", "AMC", "Bravo"), order(rows));
        List<PlaylistClient.Channel> feeds = new ArrayList<>(List.of(channel("a", "ESPN HD", "s"), channel("b", "ESPN", "s")));
        LiveChannelOrder.sort(feeds, "sports", Map.of());
        assertEquals(List.of("ESPN", "ESPN HD"), order(feeds));
        // An entry in the map, keyed by channel id, puts the HD feed ahead of the plain one and
        // overrides the default order.
        LiveChannelOrder.sort(feeds, "sports", Map.of("a", 0));
        assertEquals(List.of("ESPN HD", "ESPN"), order(feeds));
    }

    @Test public void providerKeysNormaliseNamesAndCategories() {
        // Drops the prefix and the HD suffix, lowercases, and turns "+" into " plus".
        assertEquals("espn plus", ProviderKey.match("AM | USA: ESPN+ HD"));
        // Category keys are compact, with no spaces, and short forms: "PPV Live Events" gives
        // "ppv" and "NCAAF" gives "ncaa".
        assertEquals("espnplus", ProviderKey.category("ESPN Plus Network"));
        assertEquals("ppv", ProviderKey.category("PPV Live Events"));
        assertEquals("kids", ProviderKey.category("Kids Family"));
        assertEquals("ncaa", ProviderKey.category("NCAAF"));
        assertEquals("NBC Network", ProviderKey.categoryDisplay("nbc"));
        assertEquals("Movies", ProviderKey.categoryDisplay("AM | Movies"));
        // raw removes the p2~ prefix, and additional is false for an id without it.
        assertEquals("15", ProviderKey.raw("p2~15"));
        assertFalse(ProviderKey.additional("15"));
    }

    @Test public void consolidationMergesSameRoleCategoriesIntoThePrimaryOne() {
        PlaylistClient client = new PlaylistClient(null);
        // Sports and SPORTS are one role, stored under the plain id 5 and the prefixed id p2~9;
        // Empty has no channel.
        client.categories.putAll(names("*", "All channels", "5", "Sports", "p2~9", "SPORTS", "p2~12", "Cinema", "7", "Empty"));
        PlaylistClient.Channel primary = channel("1", "ESPN", "5"), extra = channel("p2~2", "ESPN", "p2~9"), movie = channel("p2~3", "HBO", "p2~12");
        client.channels.addAll(List.of(primary, extra, movie));
        // The prefixed Sports category folds into 5, Empty is dropped, and Cinema, with nothing to
        // merge into, keeps its prefixed id.
        client.consolidateLiveCategories();
        assertEquals("{*=All channels, 5=Sports, p2~12=Cinema}", client.categories.toString());
        assertEquals("5", extra.category);
        // The merged channel's old category is kept in providerCategory, so selections can still
        // find it.
        assertEquals("p2~9", extra.providerCategory);
        assertEquals("p2~12", movie.category);
    }
}
