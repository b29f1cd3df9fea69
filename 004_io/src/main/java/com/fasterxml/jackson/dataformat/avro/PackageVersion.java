/*
 * Supplies a single Version value, built once at class load, which every call to version()
 * returns.
 */
package com.fasterxml.jackson.dataformat.avro;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    /**
     * The group and artifact arguments become part of the parsed Version alongside its numbers.
     */
    public final static Version VERSION = VersionUtil.parseVersion(
            "2.21.3", "com.fasterxml.jackson.dataformat", "jackson-dataformat-avro");

    @Override
    public Version version() {
        return VERSION;
    }
}
