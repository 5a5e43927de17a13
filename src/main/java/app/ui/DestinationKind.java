/*
 * Two kinds; Dest.toJson writes the constant's name and key() writes its toString.
 */
package app.ui;

/**
 * Kind of destination number.
 */
public enum DestinationKind {
    PHONE,
    MERCHANT;

    DestinationKind() {
    }
}
