/*
 * Names three kinds of error a caller can tell apart: PIN, LOCKED and OUTAGE.
 */
package app.ui;

public enum ErrorKind {
    PIN,
    LOCKED,
    OUTAGE
}
