// The native side of RecorderPlugin: meters the open input, keeps the take or the opened document
// as the sound, and makes the wavetable from its marked region. One mutex guards all state, as the
// capture thread pushes while the control thread and the thread pool call the rest.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <cstring>
#include <mutex>
#include <string>
#include <unistd.h>
#include <vector>

namespace {

// The samples of each waveform of the table.
const int SIZE = 2048;

std::mutex guard;
// The open input: its rate and channels, none while closed, and each channel's peak since the
// last meter.
int rate = 0, channels = 0;
std::vector<float> peaks;
// The take while one runs, a frame a sample.
bool taking = false;
std::vector<float> take;
// The sound, its rate and its marked region.
std::vector<float> sound;
int soundRate = 0;
long start = 0, end = 0;
// The table, and how it was made.
std::vector<float> table;
int tableBits = 0, tableRate = 0;

std::string number(double value) {
	char text[32];
	snprintf(text, sizeof text, "%.4f", value);
	std::string out = text;
	out.erase(out.find_last_not_of('0') + 1);
	if (out.back() == '.') out.pop_back();
	return out == "-0" ? "0" : out;
}

std::string quote(const std::string &text) {
	std::string out = "\"";
	for (char c : text) {
		if (c == '"' || c == '\\') out += '\\';
		out += c;
	}
	return out + "\"";
}

std::string failure(const char *code, const std::string &message) {
	return std::string("{\"ok\":false,\"code\":\"") + code + "\",\"message\":" + quote(message) + "}";
}

std::string text(JNIEnv *env, jstring from) {
	const char *chars = env->GetStringUTFChars(from, nullptr);
	std::string out = chars;
	env->ReleaseStringUTFChars(from, chars);
	return out;
}

jstring answer(JNIEnv *env, const std::string &json) {
	return env->NewStringUTF(json.c_str());
}

// Make the samples the sound, marked whole, and answer with it and its path, if any. The caller
// holds the lock.
std::string keep(std::vector<float> &samples, int frameRate, const std::string &path) {
	sound.swap(samples);
	samples.clear();
	soundRate = frameRate;
	start = 0;
	end = sound.size();
	return "{\"ok\":true,\"frames\":" + number(end) + ",\"rate\":" + number(soundRate) + ",\"start\":0,\"end\":"
		+ number(end) + (path.empty() ? "" : ",\"path\":" + quote(path)) + "}";
}

// End the take, which becomes the sound when it holds anything. The caller holds the lock.
std::string stop() {
	bool ran = taking;
	taking = false;
	if (!ran || take.empty()) {
		take.clear();
		return failure("EMPTY", "No sound was taken.");
	}
	return keep(take, rate, "");
}

// Read a little-endian number of the given bytes.
uint32_t word(const uint8_t *at, int bytes) {
	uint32_t out = 0;
	for (int b = bytes - 1; b >= 0; --b) out = out << 8 | at[b];
	return out;
}

// Read a RIFF WAVE file of PCM of 16, 24 or 32 bits or 32-bit float, mixed to one channel, or
// answer why not.
std::string wave(const std::vector<uint8_t> &file, std::vector<float> &mono, int &frameRate) {
	const char *no = "Not a WAV file of 16, 24 or 32-bit PCM or 32-bit float.";
	if (file.size() < 12 || memcmp(&file[0], "RIFF", 4) || memcmp(&file[8], "WAVE", 4))
		return failure("FORMAT", no);
	int tag = 0, count = 0, bits = 0;
	for (size_t at = 12; at + 8 <= file.size();) {
		const uint8_t *chunk = &file[at];
		size_t size = std::min<size_t>(word(chunk + 4, 4), file.size() - at - 8);
		if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
			tag = word(chunk + 8, 2);
			count = word(chunk + 10, 2);
			frameRate = word(chunk + 12, 4);
			bits = word(chunk + 22, 2);
			// The extensible form names its format in the first two bytes of its subformat.
			if (tag == 0xFFFE && size >= 40) tag = word(chunk + 32, 2);
		} else if (!memcmp(chunk, "data", 4)) {
			bool pcm = tag == 1 && (bits == 16 || bits == 24 || bits == 32);
			if (!(pcm || (tag == 3 && bits == 32)) || count < 1 || frameRate < 1)
				return failure("FORMAT", no);
			int bytes = bits / 8;
			size_t frames = size / bytes / count;
			mono.assign(frames, 0);
			for (size_t f = 0; f < frames; ++f)
				for (int c = 0; c < count; ++c) {
					const uint8_t *sample = chunk + 8 + (f * count + c) * bytes;
					uint32_t raw = word(sample, bytes);
					float value;
					if (!pcm) memcpy(&value, &raw, 4);
					else value = int32_t(raw << (32 - bits)) / 2147483648.0f;
					mono[f] += value / count;
				}
			return frames ? "" : failure("FORMAT", "The WAV file holds no sound.");
		}
		at += 8 + size + (size & 1);
	}
	return failure("FORMAT", no);
}

// Write a little-endian number of the given bytes.
void put(std::vector<uint8_t> &out, uint32_t value, int bytes) {
	for (int b = 0; b < bytes; ++b) out.push_back(value >> (8 * b) & 0xFF);
}

}

#define NATIVE(name) JNICALL Java_com_milavan_wavetablegen_RecorderPlugin_##name

extern "C" {

JNIEXPORT jstring NATIVE(nativeInputs)(
	JNIEnv *env, jclass, jintArray ids, jintArray kinds, jobjectArray names, jstring pick
) {
	int all = env->GetArrayLength(ids);
	std::vector<jint> id(all), kind(all);
	env->GetIntArrayRegion(ids, 0, all, id.data());
	env->GetIntArrayRegion(kinds, 0, all, kind.data());
	std::string wanted = pick ? text(env, pick) : "", out = "{\"inputs\":[";
	int chosen = -1;
	for (int c = 0; c < all; ++c) {
		jstring title = (jstring) env->GetObjectArrayElement(names, c);
		std::string name = text(env, title), key = number(kind[c]) + ":" + name;
		env->DeleteLocalRef(title);
		out += std::string(c ? "," : "") + "{\"key\":" + quote(key) + ",\"id\":" + number(id[c])
			+ ",\"kind\":" + number(kind[c]) + ",\"name\":" + quote(name) + "}";
		// Without a pick the first built-in microphone is chosen.
		if (chosen < 0 && (pick ? key == wanted : kind[c] == 15)) chosen = c;
	}
	if (chosen < 0 && !pick && all) chosen = 0;
	return answer(env, out + "],\"device\":" + (chosen < 0 ? "null" : number(id[chosen])) + "}");
}

JNIEXPORT void NATIVE(nativeBegin)(JNIEnv *, jclass, jint frameRate, jint count) {
	std::lock_guard<std::mutex> hold(guard);
	rate = frameRate;
	channels = count;
	peaks.assign(channels, 0);
}

JNIEXPORT void NATIVE(nativePush)(JNIEnv *env, jclass, jfloatArray floats, jint count) {
	std::vector<float> samples(count);
	env->GetFloatArrayRegion(floats, 0, count, samples.data());
	std::lock_guard<std::mutex> hold(guard);
	if (!channels) return;
	for (int f = 0; f + channels <= count; f += channels) {
		float mean = 0;
		for (int c = 0; c < channels; ++c) {
			peaks[c] = std::max(peaks[c], std::fabs(samples[f + c]));
			mean += samples[f + c] / channels;
		}
		if (taking) take.push_back(mean);
	}
}

JNIEXPORT jstring NATIVE(nativeMeter)(JNIEnv *env, jclass) {
	std::lock_guard<std::mutex> hold(guard);
	std::string out = "{\"levels\":[";
	for (size_t c = 0; c < peaks.size(); ++c) out += (c ? "," : "") + number(peaks[c]);
	peaks.assign(peaks.size(), 0);
	return answer(env, out + "],\"taking\":" + (taking ? "true" : "false") + ",\"seconds\":"
		+ number(rate ? double(take.size()) / rate : 0) + "}");
}

JNIEXPORT jboolean NATIVE(nativeTaking)(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> hold(guard);
	return taking;
}

JNIEXPORT void NATIVE(nativeEnd)(JNIEnv *, jclass) {
	std::lock_guard<std::mutex> hold(guard);
	if (taking) stop();
	channels = 0;
	peaks.clear();
}

JNIEXPORT jstring NATIVE(nativeRecord)(JNIEnv *env, jclass) {
	std::lock_guard<std::mutex> hold(guard);
	if (!channels) return answer(env, failure("NO_INPUT", "No input is open."));
	taking = true;
	take.clear();
	return answer(env, "{\"ok\":true}");
}

JNIEXPORT jstring NATIVE(nativeStop)(JNIEnv *env, jclass) {
	std::lock_guard<std::mutex> hold(guard);
	return answer(env, stop());
}

JNIEXPORT jstring NATIVE(nativeLoad)(JNIEnv *env, jclass, jint fd, jstring path) {
	// The descriptor stays the caller's, so a duplicate of it is read and closed.
	FILE *in = fdopen(dup(fd), "rb");
	if (!in) return answer(env, failure("IO", "The document could not be read."));
	std::vector<uint8_t> file;
	uint8_t block[65536];
	for (size_t got; (got = fread(block, 1, sizeof block, in)) > 0;) file.insert(file.end(), block, block + got);
	fclose(in);
	std::vector<float> mono;
	int frameRate = 0;
	std::string no = wave(file, mono, frameRate);
	if (!no.empty()) return answer(env, no);
	std::lock_guard<std::mutex> hold(guard);
	return answer(env, keep(mono, frameRate, text(env, path)));
}

JNIEXPORT jstring NATIVE(nativeMark)(JNIEnv *env, jclass, jstring key, jint frames) {
	std::lock_guard<std::mutex> hold(guard);
	std::string which = text(env, key);
	if (sound.empty()) return answer(env, failure("NO_SOUND", "There is no sound to mark."));
	long at = std::clamp<long>(frames, 0, sound.size());
	// A mark that passes the other takes it along.
	if (which == "start") end = std::max(end, start = at);
	else if (which == "end") start = std::min(start, end = at);
	else return answer(env, failure("MARK", "There is no mark " + which + "."));
	return answer(env, "{\"ok\":true,\"start\":" + number(start) + ",\"end\":" + number(end) + "}");
}

JNIEXPORT jstring NATIVE(nativePicture)(JNIEnv *env, jclass, jint count) {
	std::lock_guard<std::mutex> hold(guard);
	if (sound.empty()) return answer(env, failure("NO_SOUND", "There is no sound to draw."));
	size_t frames = sound.size();
	std::string out = "{\"ok\":true,\"frames\":" + number(frames) + ",\"start\":"
		+ number(start) + ",\"end\":" + number(end) + ",\"peaks\":[";
	for (int c = 0; c < count; ++c) {
		// Each column spans at least one frame.
		size_t from = std::min(frames - 1, frames * c / count);
		size_t to = std::max(from + 1, frames * (c + 1) / count);
		auto low = std::minmax_element(sound.begin() + from, sound.begin() + to);
		out += (c ? ",[" : "[") + number(*low.first) + "," + number(*low.second) + "]";
	}
	return answer(env, out + "]}");
}

JNIEXPORT jstring NATIVE(nativeProduce)(JNIEnv *env, jclass, jint kind, jint bits, jint frames) {
	std::lock_guard<std::mutex> hold(guard);
	if (kind != 0 && kind != 1) return answer(env, failure("KIND", "The kind must be 0 or 1."));
	if (bits != 16 && bits != 24 && bits != 32) return answer(env, failure("BITS", "The bits must be 16, 24 or 32."));
	if (frames < 1 || frames > 256) return answer(env, failure("FRAMES", "The frames must be 1 to 256."));
	if (sound.empty()) return answer(env, failure("NO_SOUND", "There is no sound to make a table of."));
	long region = end - start;
	// Kind 0 cuts the region into equal slices, kind 1 takes slices of the table's size.
	double slice = kind ? SIZE : double(region) / frames;
	if (region < (kind ? long(SIZE) * frames : frames))
		return answer(env, failure("REGION", "The marked region is too short for the table."));
	table.assign(long(SIZE) * frames, 0);
	float peak = 0;
	for (long s = 0; s < long(table.size()); ++s) {
		double at = start + (s / SIZE) * slice + (s % SIZE) * slice / SIZE;
		long left = long(at);
		float right = sound[std::min(left + 1, end - 1)], part = at - left;
		table[s] = sound[left] * (1 - part) + right * part;
		peak = std::max(peak, std::fabs(table[s]));
	}
	if (peak > 0) for (float &sample : table) sample /= peak;
	tableBits = bits;
	tableRate = soundRate;
	return answer(env, "{\"ok\":true,\"kind\":" + number(kind) + ",\"bits\":" + number(bits)
		+ ",\"frames\":" + number(frames) + ",\"size\":" + number(SIZE) + "}");
}

JNIEXPORT jbyteArray NATIVE(nativePreview)(JNIEnv *env, jclass, jint count) {
	std::vector<uint8_t> out;
	{
		std::lock_guard<std::mutex> hold(guard);
		if (!table.empty()) {
			int bytes = tableBits / 8, rounds = std::max(count, 0);
			uint32_t data = table.size() * rounds * bytes;
			out.insert(out.end(), {'R', 'I', 'F', 'F'});
			put(out, 36 + data, 4);
			out.insert(out.end(), {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
			put(out, 16, 4);
			put(out, tableBits == 32 ? 3 : 1, 2);
			put(out, 1, 2);
			put(out, tableRate, 4);
			put(out, tableRate * bytes, 4);
			put(out, bytes, 2);
			put(out, tableBits, 2);
			out.insert(out.end(), {'d', 'a', 't', 'a'});
			put(out, data, 4);
			// Each waveform is written the given times before the next.
			for (size_t w = 0; w < table.size(); w += SIZE)
				for (int r = 0; r < rounds; ++r)
					for (size_t s = w; s < w + SIZE; ++s) {
						uint32_t raw;
						if (bytes == 4) memcpy(&raw, &table[s], 4);
						else raw = uint32_t(int32_t(std::lround(table[s] * ((1 << (tableBits - 1)) - 1))));
						put(out, raw, bytes);
					}
		}
	}
	jbyteArray wav = env->NewByteArray(out.size());
	env->SetByteArrayRegion(wav, 0, out.size(), (const jbyte *) out.data());
	return wav;
}

}
