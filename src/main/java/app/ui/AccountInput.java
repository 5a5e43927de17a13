/*
 * Immutable value holding a service code, an account number, a PIN and a bank account, with
 * field-wise equality and hashing. A copy helper builds a new instance, taking chosen fields from
 * an existing one and the rest from its arguments.
 */
package app.ui;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class AccountInput {
    public final String serviceCode;
    public final String accountNumber;
    public final String pin;
    public final String bankAccount;

    public AccountInput(@NonNull String serviceCode
            , @NonNull String accountNumber, @NonNull String pin, @NonNull String bankAccount) {
        this.serviceCode = serviceCode;
        this.accountNumber = accountNumber;
        this.pin = pin;
        this.bankAccount = bankAccount;
    }

    /** Copies {@code input}, taking each value whose bit is set in {@code mask} from {@code input}. */
    public static AccountInput copy(AccountInput input, String serviceCode, String accountNumber,
            String pin, String bankAccount, int mask) {
        // Each set bit keeps the value from input and discards the matching argument, and a clear
        // bit uses the argument. Example: mask 12 sets bits 4 and 8, so the PIN and the bank
        // account come from input while the service code and account number come from the
        // arguments.
        if ((mask & 1) != 0) {
            serviceCode = input.serviceCode;
        }
        if ((mask & 2) != 0) {
            accountNumber = input.accountNumber;
        }
        if ((mask & 4) != 0) {
            pin = input.pin;
        }
        if ((mask & 8) != 0) {
            bankAccount = input.bankAccount;
        }
        // input itself is never modified; the merged values go into a new instance, so any
        // argument whose bit is clear must be non-null like a constructor argument.
        return new AccountInput(serviceCode, accountNumber, pin, bankAccount);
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
        if (!Objects.equals(pin, other.pin)) {
            return false;
        }
        if (!Objects.equals(bankAccount, other.bankAccount)) {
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
        result = (result + pin.hashCode()) * 31;
        return bankAccount.hashCode() + result;
    }

    @Override
    public String toString() {
        return "AccountInput(serviceCode=" + serviceCode + ", accountNumber=" + accountNumber
                + ", pin=" + pin + ", bankAccount=" + bankAccount + ")";
    }
}
