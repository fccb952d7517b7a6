// Stand-in of FML's InterModComms for the stand-in loader: messages wait until the loader delivers them.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public final class InterModComms {
    private static final List<IMCMessage> MESSAGES = new ArrayList<>();

    private InterModComms() {}

    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        if (!ModList.get().isLoaded(modId)) return false;
        MESSAGES.add(new IMCMessage(modId, method, thing));
        return true;
    }

    /** Takes the messages sent to a mod. */
    public static List<IMCMessage> takeMessages(String modId) {
        List<IMCMessage> taken = new ArrayList<>();
        MESSAGES.removeIf(message -> message.modId().equals(modId) && taken.add(message));
        return taken;
    }

    public record IMCMessage(String modId, String method, Supplier<?> messageSupplier) {
    }
}
