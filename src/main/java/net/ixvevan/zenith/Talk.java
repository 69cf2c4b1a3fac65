package net.ixvevan.zenith;

// 대화 세션. 마이크를 쓰는 동안 Mic·Voice가 비켜 선다.
final class Talk {

    private Talk() {}

    private static volatile boolean on;

    /** Whether a talk session holds the microphone. */
    static boolean on() { return on; }
}
