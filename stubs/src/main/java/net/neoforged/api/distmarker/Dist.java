// Stand-in of NeoForge's Dist for the stand-in loader.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
