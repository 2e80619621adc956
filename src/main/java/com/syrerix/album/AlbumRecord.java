/*
 * One row of t_album_record: each public field is a column of the same name, with booleans stored
 * as 0 or 1.
 */
package com.syrerix.album;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

// 相册记录: 截图(fileType 1)和本地录像(fileType 2)
@Entity(tableName = "t_album_record")
public class AlbumRecord {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public boolean isActive;
    public int fileType;
    public int duration;
    public String devId;
    public String fileName;
    public String extension;
    public long insertTimestamp;
    public long updateTimestamp;
}
