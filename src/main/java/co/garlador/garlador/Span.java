package co.garlador.garlador;

/**
 * A run of frame numbers with the summed score of its frames; an end of -1 means not set.
 */
class Span {
    int start;
    int end;
    int score;

    Span(int start, int end, int score) {
        this.start = start;
        this.end = end;
        this.score = score;
    }
}
