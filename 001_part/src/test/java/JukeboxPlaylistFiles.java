/** The playlist the playlist tests start with: Mix, two tracks, in music/jukebox/Mix.m3u. */
final class JukeboxPlaylistFiles {
    static JukeboxPhone withMix() throws Exception {
        JukeboxPhone phone = new JukeboxPhone(true, new String[] { "music/jukebox/Mix.m3u", "#EXTM3U\n#PLAYLIST:Mix\n"
                + "//music/Jazz/Blue Evening/Ann Lee - Night Walk.wav\n"
                + "//music/Rock/Loud Days/The Stones Below - Gravel Road.wav\n" }, new String[0]);
        JukeboxPhone.list("Music");
        return phone;
    }
}
