package at.welrefen.lindeonline.update;

@SuppressWarnings("WeakerAccess")
public final class UpdateError
{
    /** Fehlercode, -1 wenn keiner gesetzt wurde **/
    public long errorCode = -1;
    /** Fehlermeldung **/
    public String message;
    /** aufgetretene Exception */
    public Exception exception;


}
