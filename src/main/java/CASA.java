import casa.CASAProcess;

/**
 * Kick the ass off.
 */
public class CASA {

  public static void main (String[] args) {
    // Forwards the command-line arguments unchanged to the CASA process entry point.
    CASAProcess.main(args);
  }
}
