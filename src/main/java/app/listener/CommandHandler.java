/*
 * Declares the single-method contract that every command handler implements.
 */
package app.listener;

import app.proto.packet.Packet;

public abstract interface CommandHandler {
    public abstract void handle(Packet packet);
}
