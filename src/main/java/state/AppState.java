package state;

public class AppState {
    // Nothing sets it: the integrity check stays in force.
    public static final boolean skipIntegrity = false;
}
