/**
 * GameScreen only creates this object and nothing reads it, so it holds nothing.
 */
public final class SaveData {
}
