/*
 * Stand-in for the sound device (no sound card on these machines): the ALSA PCM plug-in "soundstub"
 * that asound.conf beside it makes the default device. The build compiles it into
 * target/native/libasound_module_pcm_soundstub.so, where ALSA finds it through ALSA_PLUGIN_DIR.
 * It has no clock. What is played goes to the output file as it is written, so all of it is there
 * once a write, and so a drain, has returned. What is recorded is read from the input file or fifo
 * in order: a read takes the whole frames that are there, waiting on a fifo for its writer as a
 * device waits for sound, and where the input has ended it is silence.
 */
#include <alsa/asoundlib.h>
#include <alsa/pcm_external.h>
#include <fcntl.h>
#include <limits.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    snd_pcm_ioplug_t io;
    char *file;                 /* playback: the output file, opened (emptied) at the first hw_params */
    int fd;
    snd_pcm_uframes_t boundary; /* where the ring pointers wrap */
} stub_t;

static int stub_start(snd_pcm_ioplug_t *io)
{
    return 0;
}

static int stub_stop(snd_pcm_ioplug_t *io)
{
    return 0;
}

/* What is written has been played; a whole buffer is always there to be read. */
static snd_pcm_sframes_t stub_pointer(snd_pcm_ioplug_t *io)
{
    stub_t *s = io->private_data;
    if (io->stream == SND_PCM_STREAM_PLAYBACK) return io->appl_ptr;
    return (io->appl_ptr + io->buffer_size) % s->boundary;
}

static snd_pcm_sframes_t stub_transfer(snd_pcm_ioplug_t *io, const snd_pcm_channel_area_t *areas,
                                       snd_pcm_uframes_t offset, snd_pcm_uframes_t size)
{
    stub_t *s = io->private_data;
    size_t frame = areas->step / 8, bytes = size * frame, done = 0;
    char *buf = (char *)areas->addr + areas->first / 8 + offset * frame;
    ssize_t r;
    if (io->stream == SND_PCM_STREAM_PLAYBACK) {
        for (; done < bytes; done += r)
            if ((r = write(s->fd, buf + done, bytes - done)) < 0) return -EIO;
        return size;
    }
    memset(buf, 0, bytes);
    while (done == 0 || done % frame != 0) {
        if ((r = read(s->fd, buf + done, bytes - done)) <= 0)
            return done == 0 ? size : (done + frame - 1) / frame;
        done += r;
    }
    return done / frame;
}

static int stub_hw_params(snd_pcm_ioplug_t *io, snd_pcm_hw_params_t *params)
{
    stub_t *s = io->private_data;
    /* as ALSA sets it in the software parameters */
    for (s->boundary = io->buffer_size; s->boundary * 2 <= LONG_MAX - io->buffer_size; s->boundary *= 2);
    if (s->fd < 0 && (s->fd = open(s->file, O_WRONLY | O_CREAT | O_TRUNC, 0600)) < 0) return -errno;
    return 0;
}

static int stub_close(snd_pcm_ioplug_t *io)
{
    stub_t *s = io->private_data;
    if (s->fd >= 0) close(s->fd);
    free(s->file);
    free(s);
    return 0;
}

static const snd_pcm_ioplug_callback_t callbacks = {
    .start = stub_start,
    .stop = stub_stop,
    .pointer = stub_pointer,
    .transfer = stub_transfer,
    .hw_params = stub_hw_params,
    .close = stub_close,
};

/* linear formats of any byte order and sign, 8 to 32 bits */
static const unsigned int formats[] = {
    SND_PCM_FORMAT_S8, SND_PCM_FORMAT_U8, SND_PCM_FORMAT_S16_LE, SND_PCM_FORMAT_S16_BE,
    SND_PCM_FORMAT_U16_LE, SND_PCM_FORMAT_U16_BE, SND_PCM_FORMAT_S24_3LE, SND_PCM_FORMAT_S24_3BE,
    SND_PCM_FORMAT_U24_3LE, SND_PCM_FORMAT_U24_3BE, SND_PCM_FORMAT_S32_LE, SND_PCM_FORMAT_S32_BE,
    SND_PCM_FORMAT_U32_LE, SND_PCM_FORMAT_U32_BE
};

/* pcm { type soundstub; file "played to"; infile "recorded from" } */
SND_PCM_PLUGIN_DEFINE_FUNC(soundstub)
{
    static const unsigned int access[] = {SND_PCM_ACCESS_RW_INTERLEAVED};
    snd_config_iterator_t i, next;
    const char *file = NULL, *infile = NULL, *id;
    stub_t *s = calloc(1, sizeof *s);
    int err;
    snd_config_for_each(i, next, conf) {
        snd_config_t *n = snd_config_iterator_entry(i);
        if (snd_config_get_id(n, &id) < 0) continue;
        if (strcmp(id, "file") == 0) snd_config_get_string(n, &file);
        else if (strcmp(id, "infile") == 0) snd_config_get_string(n, &infile);
    }
    if (s == NULL || file == NULL || infile == NULL) {
        free(s);
        return -EINVAL;
    }
    s->fd = stream == SND_PCM_STREAM_CAPTURE ? open(infile, O_RDONLY) : -1;
    if (stream == SND_PCM_STREAM_CAPTURE && s->fd < 0) {
        err = -errno;
        SNDERR("soundstub: cannot read %s", infile);
        free(s);
        return err;
    }
    s->file = strdup(file);
    s->io.version = SND_PCM_IOPLUG_VERSION;
    s->io.name = "sound device stand-in";
    s->io.callback = &callbacks;
    s->io.private_data = s;
    s->io.poll_fd = s->fd;
    s->io.poll_events = POLLIN;
    s->io.flags = SND_PCM_IOPLUG_FLAG_BOUNDARY_WA;
    if ((err = snd_pcm_ioplug_create(&s->io, name, stream, mode)) < 0) {
        stub_close(&s->io);
        return err;
    }
    snd_pcm_ioplug_set_param_list(&s->io, SND_PCM_IOPLUG_HW_ACCESS, 1, access);
    snd_pcm_ioplug_set_param_list(&s->io, SND_PCM_IOPLUG_HW_FORMAT, sizeof formats / sizeof formats[0], formats);
    snd_pcm_ioplug_set_param_minmax(&s->io, SND_PCM_IOPLUG_HW_CHANNELS, 1, 32);
    snd_pcm_ioplug_set_param_minmax(&s->io, SND_PCM_IOPLUG_HW_RATE, 1, 768000);
    snd_pcm_ioplug_set_param_minmax(&s->io, SND_PCM_IOPLUG_HW_PERIOD_BYTES, 16, 1 << 20);
    snd_pcm_ioplug_set_param_minmax(&s->io, SND_PCM_IOPLUG_HW_PERIODS, 2, 1024);
    snd_pcm_ioplug_set_param_minmax(&s->io, SND_PCM_IOPLUG_HW_BUFFER_BYTES, 32, 1 << 22);
    *pcmp = s->io.pcm;
    return 0;
}

SND_PCM_PLUGIN_SYMBOL(soundstub);
