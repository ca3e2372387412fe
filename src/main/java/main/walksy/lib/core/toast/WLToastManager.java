package main.walksy.lib.core.toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications on screen, as a stack of {@link ToastCard}s.
 */
public final class WLToastManager {

    /** Cards in the order they were posted. */
    private final List<ToastCard> cards = new ArrayList<>();

    /** Shows {@code toast}, or swaps it into the card already showing a toast with its id. */
    public void submit(WLToast toast) {
        Object id = toast.getId();
        if (id != null) {
            for (ToastCard card : this.cards) {
                if (id.equals(card.id())) {
                    card.replaceWith(toast);
                    return;
                }
            }
        }
        this.cards.add(new ToastCard(toast));
    }
}
