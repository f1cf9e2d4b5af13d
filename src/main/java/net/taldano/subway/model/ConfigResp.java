/*
 * Gson target for the config answer; an answer without a config object leaves the field null.
 */
package net.taldano.subway.model;

public class ConfigResp {
    public Config config;

    public static class Config {
        public boolean vip;
    }
}
