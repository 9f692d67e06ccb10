package com.ralvirix.common.bean;

/** The bundled asset app_configuration.json. */
public class Configuration {
    public boolean role;
    public boolean errorBookNewLabel;
}
