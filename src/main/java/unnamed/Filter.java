package unnamed;

/**
 * Decides which requests PostQueue.postEvent leaves out: those already done.
 */
final class Filter {
	static boolean accept(Task request) {
		return request.isDone();
	}
}
