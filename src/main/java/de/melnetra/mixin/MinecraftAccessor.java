/*
 * Mixin accessors that let client code read and replace Minecraft's user, profile, user API, key
 * pair, reporting, social and friend-list fields, plus read the services object and the offline
 * developer flag. Setters marked @Mutable write fields that are final in Minecraft by removing
 * that flag. Callers replacing the user normally need to swap the dependent futures and managers
 * too, since each is a separate field here.
 */
package de.melnetra.mixin;

import com.mojang.authlib.minecraft.UserApiService;
import com.mojang.authlib.services.ProfileResult;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.social.PlayerSocialManager;
import net.minecraft.client.gui.screens.social.RemoteFriendListUpdateHandler;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.multiplayer.chat.report.ReportingContext;
import net.minecraft.server.Services;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to Minecraft's user, profile and social service fields. */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {

    @Mutable @Accessor("user") void melnetra$setUser(User user);

    @Mutable @Accessor("profileFuture") void melnetra$setProfileFuture(CompletableFuture<ProfileResult> future);

    @Accessor("userApiService") UserApiService melnetra$getUserApiService();

    @Mutable @Accessor("userApiService") void melnetra$setUserApiService(UserApiService service);

    @Mutable @Accessor("userPropertiesFuture") void melnetra$setUserPropertiesFuture(CompletableFuture<UserApiService.UserProperties> future);

    @Mutable @Accessor("profileKeyPairManager") void melnetra$setProfileKeyPairManager(ProfileKeyPairManager manager);

    @Accessor("reportingContext") void melnetra$setReportingContext(ReportingContext context);

    @Mutable @Accessor("playerSocialManager") void melnetra$setPlayerSocialManager(PlayerSocialManager manager);

    @Accessor("remoteFriendListUpdateHandler") RemoteFriendListUpdateHandler melnetra$getRemoteFriendListUpdateHandler();

    @Mutable @Accessor("remoteFriendListUpdateHandler") void melnetra$setRemoteFriendListUpdateHandler(RemoteFriendListUpdateHandler handler);

    @Accessor("services") Services melnetra$getServices();

    /**
     * Read-only: there is no matching setter.
     */
    @Accessor("offlineDeveloperMode") boolean melnetra$isOfflineDeveloperMode();
}
