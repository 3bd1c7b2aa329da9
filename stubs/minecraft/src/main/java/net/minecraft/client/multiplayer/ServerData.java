// Stand-in for Minecraft's ServerData: only what the cosmetics module and the game use.
package net.minecraft.client.multiplayer;

/** The server joined: its name and address. */
public class ServerData {

    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
