package at.pelnolin.vystormestates;

/** One owner's aggregated metric for a ranking list. */
record RankingSum(String name, long value) {
}
