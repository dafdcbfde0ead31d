package json

typealias Json = com.google.gson.Gson
