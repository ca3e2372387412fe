/*
 * Checks that team names and each team's members survive a save followed by a fresh load, with the
 * config directory pointed at a JUnit temp dir. teamList takes the first option of the teams
 * config as the team list, and members takes the first option on that team's page, so both helpers
 * rely on that option order.
 */
package main.walksy.lib.core.teams;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.option.Option;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlobalTeamsTest {

    @TempDir
    Path config;

    @Test
    void eachTeamKeepsItsOwnMembersThroughASaveAndALoad() {
        // setProperty returns the old value, which is kept so it can be restored, or cleared if
        // there was none.
        String previous = System.setProperty("walksylib.configDir", config.toString());
        try {
            GlobalTeams teams = new GlobalTeams();
            Option<List<String>> list = teamList(teams);
            list.setValue(List.of("Red", "Blue"));
            members(list, "Red").setValue(List.of("Steve", "Alex"));
            teams.save();

            // A new GlobalTeams reads from the same directory.
            Option<List<String>> loaded = teamList(new GlobalTeams());
            assertEquals(List.of("Red", "Blue"), loaded.getValue());
            assertEquals(List.of("Steve", "Alex"), members(loaded, "Red").getValue());
            // A team whose members were never set still has a page, and it loads with an empty
            // list.
            assertEquals(List.of(), members(loaded, "Blue").getValue());
        } finally {
            if (previous == null) System.clearProperty("walksylib.configDir");
            else System.setProperty("walksylib.configDir", previous);
        }
    }

    @SuppressWarnings("unchecked")
    private static Option<List<String>> teamList(GlobalTeams teams) {
        return (Option<List<String>>) teams.config().options().findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static Option<List<String>> members(Option<List<String>> list, String team) {
        // Pages are keyed by team name, and a name without a page would make get return null and
        // fail here.
        Map<String, List<Option<?>>> pages = list.getPages();
        return (Option<List<String>>) pages.get(team).getFirst();
    }
}
