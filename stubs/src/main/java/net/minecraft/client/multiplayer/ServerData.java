// Stand-in of the game for running Dynamo Core here: the server the client joined.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
