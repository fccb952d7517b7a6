// Stand-in of Brigadier's CommandSyntaxException for the stand-in game.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
