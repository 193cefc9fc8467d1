package unnamed;

/**
 * The moblet's own connection, made by MIDPMoblet.getConnection() for an httpservice whose
 * hostname is "ALI::". No caller uses any member of it.
 */
public final class ConnectionManager
{
}
