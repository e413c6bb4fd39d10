/*
 * Receives BCPersonApi results: loaded teams, a created team, a completed deletion, or an error.
 */
package com.valtenor.sdk;

import java.util.List;

public interface BCPersonCallback {

    void onDidLoadTeams(List<BCTeam> teams);

    void onDidCreateTeam(BCTeam team);

    void onDidDeleteTeam();

    void onDidFailWithError(BCError error);

}
