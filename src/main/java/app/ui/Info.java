/*
 * Immutable value holding an app update's details: page and download links, checksum, version
 * name, size label and release notes. equals, hashCode and toString cover all six fields in
 * declaration order, so instances with the same values compare equal and hash alike.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Info {
    public final String pageUrl;
    public final String apkUrl;
    public final String sha256;
    public final String versionName;
    public final String sizeText;
    /**
     * Compared and hashed through the list's own equals and hashCode.
     */
    public final List<String> notes;

    public Info(String pageUrl, String apkUrl, String sha256, String versionName, String sizeText,
            List<String> notes) {
        this.pageUrl = pageUrl;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.versionName = versionName;
        this.sizeText = sizeText;
        this.notes = notes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Info)) {
            return false;
        }
        Info other = (Info) o;
        if (!Intrinsics.areEqual(pageUrl, other.pageUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(apkUrl, other.apkUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(sha256, other.sha256)) {
            return false;
        }
        if (!Intrinsics.areEqual(versionName, other.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(sizeText, other.sizeText)) {
            return false;
        }
        if (!Intrinsics.areEqual(notes, other.notes)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Built field by field with multiplier 31. pageUrl and notes are dereferenced directly,
        // while versionName and sizeText count as 0 when null.
        int result = pageUrl.hashCode() * 31;
        result = (result + apkUrl.hashCode()) * 31;
        result = (result + sha256.hashCode()) * 31;
        result = (result + (versionName == null ? 0 : versionName.hashCode())) * 31;
        result = (result + (sizeText != null ? sizeText.hashCode() : 0)) * 31;
        return notes.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Renders as Info(pageUrl=..., ..., notes=[...]), with notes in List.toString form.
        return "Info(pageUrl=" + pageUrl + ", apkUrl=" + apkUrl + ", sha256=" + sha256 + ", versionName="
                + versionName + ", sizeText=" + sizeText + ", notes=" + notes + ")";
    }
}
