/*
 * Stand-in of the host platform (not its real code): what an operation asks the user to confirm,
 * here the warnings that stopped it.
 */
package kd.bos.entity.operate.interaction;

public class InteractionContext {
    private final String simpleMessage;

    public InteractionContext(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }
}
