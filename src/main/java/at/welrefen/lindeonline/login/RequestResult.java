/*
 * Mutable holder for one login's outcome, updated by the response handling.
 */
package at.welrefen.lindeonline.login;

//Ergebnis des Requests
public final class RequestResult {
    public String message;
    public Exception exception;
    public int httpCode = 0;
    //Request-Status
    public int state = 1;
}
