// Stand-in of Architectury's Env for the stand-in game.
package dev.architectury.utils;

public enum Env { CLIENT, SERVER }
