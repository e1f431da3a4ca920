/*
 * The two directions a config transfer can take: writing or reading.
 */
package app.device;

public enum ConfigOperation {
    WriteConfig,
    ReadConfig
}
