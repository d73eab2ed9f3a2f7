// Stand-in for GrimAC's flag event, written from GrimFlagBridge: the flagged user's name, the check's name,
// the violation level and the verbose text.
package ac.grim.grimac.api.event.events;

public final class FlagEvent {
    public record User(String getName) { }
    public record Check(String getCheckName) { }

    private final User user;
    private final Check check;
    private final double violations;
    private final String verbose;

    public FlagEvent(String player, String checkName, double violations, String verbose) {
        this.user = new User(player);
        this.check = new Check(checkName);
        this.violations = violations;
        this.verbose = verbose;
    }

    public User getUser() { return user; }
    public Check getCheck() { return check; }
    public double getViolations() { return violations; }
    public String getVerbose() { return verbose; }
}
