/*
 * Holds one album entry as a mutable record with twelve fields, each with a plain getter and
 * setter, plus a toString that prints all of them. Nothing is validated or converted, so values
 * are stored exactly as given.
 */
package com.syrerix.bean;

import java.io.Serializable;

/**
 * Implementing Serializable lets the whole object be written out and read back by Java
 * serialization. Every field is a String or an int, so nothing in the object graph is
 * unserializable.
 */
public class AlbumBean implements Serializable {

    /**
     * Number fields start at zero and text fields at null until a setter runs, so a freshly built
     * bean reads as 0 or null everywhere.
     */
    private int activation;
    private String coverPath;
    private String dev_id;
    private int duration;
    private String extension;
    private String file_name;
    private int file_type;
    private String id;
    /**
     * Both timestamps are kept as raw strings with no parsing or format check here, so callers
     * that compare or sort them must convert them first.
     */
    private String insert_timestamp;
    private int type;
    private String update_timestamp;
    private String path;


    public int getActivation() {
        return activation;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getDev_id() {
        return dev_id;
    }

    public int getDuration() {
        return duration;
    }

    public String getExtension() {
        return extension;
    }

    public String getFile_name() {
        return file_name;
    }

    public int getFile_type() {
        return file_type;
    }

    public String getId() {
        return id;
    }

    public String getInsert_timestamp() {
        return insert_timestamp;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public String getUpdate_timestamp() {
        return update_timestamp;
    }

    public void setActivation(int activation) {
        this.activation = activation;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setDev_id(String dev_id) {
        this.dev_id = dev_id;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setFile_type(int file_type) {
        this.file_type = file_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInsert_timestamp(String insert_timestamp) {
        this.insert_timestamp = insert_timestamp;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdate_timestamp(String update_timestamp) {
        this.update_timestamp = update_timestamp;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and number fields are not. For example, an
        // unset path prints as path='null' while an unset duration prints as duration=0.
        return "AlbumBean{" +
                "activation=" + activation +
                ", coverPath='" + coverPath + '\'' +
                ", dev_id='" + dev_id + '\'' +
                ", duration=" + duration +
                ", extension='" + extension + '\'' +
                ", file_name='" + file_name + '\'' +
                ", file_type=" + file_type +
                ", id='" + id + '\'' +
                ", insert_timestamp='" + insert_timestamp + '\'' +
                ", type=" + type +
                ", update_timestamp='" + update_timestamp + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
