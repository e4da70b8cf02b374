package jp.co.zaltelio.http;

// 非同期処理の目印。コールバックで処理元を見分けるのに使う
public interface Task {
}
