// Stand-in for Minecraft's GameProfile (authlib): only what the cosmetics module and the game use.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public record GameProfile(UUID id, String name) {
}
