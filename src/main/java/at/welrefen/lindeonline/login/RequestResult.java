package at.welrefen.lindeonline.login;

public final class //Ergebnis des Requests
        RequestResult {
    public String message;
    public Exception exception;
    public int httpCode = 0;
    public //Request-Status
    int state = 1;
}
