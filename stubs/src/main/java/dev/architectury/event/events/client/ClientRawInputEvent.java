// Stand-in of Architectury's ClientRawInputEvent for the stand-in game: the first listener to interrupt wins.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventResult;
import net.minecraft.client.Minecraft;

public interface ClientRawInputEvent {
    Event<MouseScrolled> MOUSE_SCROLLED = new Event<>(listeners -> (client, amountX, amountY) -> {
        for (MouseScrolled l : listeners) {
            EventResult result = l.mouseScrolled(client, amountX, amountY);
            if (result.interruptsFurtherEvaluation()) return result;
        }
        return EventResult.pass();
    });
    Event<MouseClicked> MOUSE_CLICKED_PRE = new Event<>(listeners -> (client, button, action, mods) -> {
        for (MouseClicked l : listeners) {
            EventResult result = l.mouseClicked(client, button, action, mods);
            if (result.interruptsFurtherEvaluation()) return result;
        }
        return EventResult.pass();
    });

    interface MouseScrolled {
        EventResult mouseScrolled(Minecraft client, double amountX, double amountY);
    }

    interface MouseClicked {
        EventResult mouseClicked(Minecraft client, int button, int action, int mods);
    }
}
