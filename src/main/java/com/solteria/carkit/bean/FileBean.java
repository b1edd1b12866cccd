/*
 * A serializable record of one device file (name, path, duration, date and time strings,
 * resolution, type, selection flag and section number) that is also its own comparator. A bare
 * FileBean() is handed to Collections.sort to put a list in descending file-name order.
 */
package com.solteria.carkit.bean;

import java.io.Serializable;
import java.util.Comparator;

public class FileBean implements Comparator<FileBean>, Serializable{

    private String FileName;
    private String FilePath;
    private int FileDuration;
    private String date;
    private String time;
    private boolean isSelect;
    private int resolution;
    private int FileType;

    public int getResolution() {
        return resolution;
    }
    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
    /**
     * Group number that FileBaseFragment's parsers set, so entries with the same date share one
     * header; it stays 0 until set.
     */
    private int section;

    public FileBean() {

    }
    public FileBean(String FileName, String FilePath, int FileDuration, String date, String time, int resolution, int FileType) {
        this.FileName = FileName;
        this.FilePath = FilePath;
        this.FileDuration = FileDuration;
        this.date = date;
        this.time = time;
        this.resolution = resolution;
        this.FileType = FileType;
    }

    public String getDate() {
        return date;
    }

    /**
     * Sets the date field that getDate returns.
     */
    public void setData(String date) {
        this.date = date;
    }

    public int getFileDuration() {
        return FileDuration;
    }

    public void setFileDuration(int FileDuration) {
        this.FileDuration = FileDuration;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String FileName) {
        this.FileName = FileName;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String FilePath) {
        this.FilePath = FilePath;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public int getFileType() {
        return FileType;
    }

    public void setFileType(int FileType) {
        this.FileType = FileType;
    }

    /**
     * Sorts in descending name order because rhs is compared to lhs, so "b" comes before "a". Both
     * names must be non-null, or compareTo throws NullPointerException.
     */
    @Override
    public int compare(FileBean lhs, FileBean rhs) {
        return rhs.getFileName().compareTo(lhs.getFileName());
    }
}
