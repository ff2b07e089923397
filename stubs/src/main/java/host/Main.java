package host;

/** Stand-in for the host platform's launcher: plays the platform's part and calls a job (see README). */
public class Main {
    public static void main(String[] args) {
    }
}
