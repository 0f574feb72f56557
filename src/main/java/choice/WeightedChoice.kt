package choice

/** One weighted entry: the weight and the value. */
typealias WeightedChoice<T> = Pair<Float, T>
