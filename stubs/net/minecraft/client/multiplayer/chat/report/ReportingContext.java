// Stand-in for the game's chat reporting context (stubs/): only what MelneTra uses.
package net.minecraft.client.multiplayer.chat.report;

import com.mojang.authlib.minecraft.UserApiService;

public final class ReportingContext {
    public final ReportEnvironment environment;
    public final UserApiService userApiService;

    private ReportingContext(ReportEnvironment environment, UserApiService userApiService) {
        this.environment = environment;
        this.userApiService = userApiService;
    }

    /**
     * Only stores both arguments; the game's also builds a report sender.
     */
    public static ReportingContext create(ReportEnvironment environment, UserApiService userApiService) {
        return new ReportingContext(environment, userApiService);
    }
}
