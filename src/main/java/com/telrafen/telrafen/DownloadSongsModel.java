package com.telrafen.telrafen;

/**
 * One row of DownloadSongs: the song's name and 1 when its file is stored, 0 when it is not.
 */
class DownloadSongsModel {
    private final String name;
    private final int value;

    DownloadSongsModel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    int getValue() {
        return value;
    }
}
