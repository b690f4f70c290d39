/*
 * Bundles a list of file strings with a total size; the fields are not final but have no setters,
 * so only the constructor sets them.
 */
package com.belrazo.sdk.chat.model;

import java.util.List;

public class UploadFilesData {
    private long   currentTotalFileSize;
    private List<String> filesList;

    public UploadFilesData(long size, List<String> list){
        filesList = list;
        currentTotalFileSize = size;
    }

    public long getCurrentTotalFileSize(){
        return currentTotalFileSize;
    }

    public List<String> getFilesList(){
        return filesList;
    }
}
