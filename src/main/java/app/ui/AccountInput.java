/*
 * Immutable value holding a service code, an account number and two PINs, with field-wise equality
 * and hashing. A copy helper builds a new instance, taking chosen fields from an existing one and
 * the rest from its arguments.
 */
package app.ui;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class AccountInput {
    public final String serviceCode;
    public final String accountNumber;
    public final String pin1;
    public final String pin2;

    public AccountInput(@NonNull String serviceCode
            , @NonNull String accountNumber, @NonNull String pin1, @NonNull String pin2) {
        this.serviceCode = serviceCode;
        this.accountNumber = accountNumber;
        this.pin1 = pin1;
        this.pin2 = pin2;
    }

    /** Copies {@code input}, taking each value whose bit is set in {@code mask} from {@code input}. */
    public static AccountInput copy(AccountInput input, String serviceCode, String accountNumber,
            String pin1, String pin2, int mask) {
        // Each set bit keeps the value from input and discards the matching argument, and a clear
        // bit uses the argument. Example: mask 12 sets bits 4 and 8, so both PINs come from input
        // while the service code and account number come from the arguments.
        if ((mask & 1) != 0) {
            serviceCode = input.serviceCode;
        }
        if ((mask & 2) != 0) {
            accountNumber = input.accountNumber;
        }
        if ((mask & 4) != 0) {
            pin1 = input.pin1;
        }
        if ((mask & 8) != 0) {
            pin2 = input.pin2;
        }
        // input itself is never modified; the merged values go into a new instance, so any
        // argument whose bit is clear must be non-null like a constructor argument.
        return new AccountInput(serviceCode, accountNumber, pin1, pin2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountInput)) {
            return false;
        }
        AccountInput other = (AccountInput) o;
        if (!Objects.equals(serviceCode, other.serviceCode)) {
            return false;
        }
        if (!Objects.equals(accountNumber, other.accountNumber)) {
            return false;
        }
        if (!Objects.equals(pin1, other.pin1)) {
            return false;
        }
        if (!Objects.equals(pin2, other.pin2)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing uses the same field order as equals and multiplies by 31 between fields, so
        // equal objects get equal hashes; every field is dereferenced, so none may be null.
        int result = serviceCode.hashCode() * 31;
        result = (result + accountNumber.hashCode()) * 31;
        result = (result + pin1.hashCode()) * 31;
        return pin2.hashCode() + result;
    }

    @Override
    public String toString() {
        return "AccountInput(serviceCode=" + serviceCode + ", accountNumber=" + accountNumber
                + ", pin1=" + pin1 + ", pin2=" + pin2 + ")";
    }
}
