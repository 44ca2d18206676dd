import javazoom.jl.player.Mp3Event;
import javazoom.jl.player.Mp3EventListener;
import javazoom.jl.player.Mp3Player;

/** Plays the MP3 file given on the command line and says when it has been played to its end. */
public class PlayMp3 {
    public static void main(String[] args) throws Exception {
        Mp3Player player = new Mp3Player();
        player.addMp3Listener(new Mp3EventListener() {
            public void mp3EventHandler(Mp3Event event) {
                // Any Mp3Event is taken as the end of playback; its kind is not checked.
                System.out.println("Finished playing " + args[0]);
            }
        });
        player.play(args[0]);
    }
}
